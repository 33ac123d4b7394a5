/*
 * Holds the editor's interface strings in six languages as one pipe-delimited text block and
 * parses it once into a map from key to its list of translations. Callers use contains to check
 * whether a key has a row and text to fetch one string for a language code. text turns the
 * language code into a column index. An unknown code falls back to the English column. A key with
 * no row, or with too few columns, falls back to the "network" message in the same language. The
 * map is built when the object initializes and never changes afterwards, so calls need no
 * particular order.
 */
package ee.renteren.nativeapp

/**
 * The map is built when the JVM initializes this object on first access, and every lookup then
 * reads that one read-only map. associate keeps the last row for a repeated key, so a later
 * duplicate line silently replaces an earlier one. The key is whatever comes before the first '|'
 * with no trimming, so leading spaces would become part of it.
 */
internal object EditorCopy {
    // Each row is "key|ru|et|en|fi|lv|lt"; lines without '|' are skipped.
    private val rows = EDITOR_SOURCE.lineSequence()
        .filter { it.contains('|') }
        .associate { row -> row.split('|').let { it.first() to it.drop(1) } }

    /**
     * This only checks whether a row exists, not how many columns it has. A key can pass this
     * check and still get the "network" fallback from text if its row is short. The blank line in
     * the source is never a key, because the filter drops it before this map is built.
     */
    fun contains(key: String): Boolean = rows.containsKey(key)

    /**
     * The column is the code's position in the order ru, et, en, fi, lv, lt, which matches the row
     * layout after the key is dropped. The match is exact and case-sensitive, so "de" or "EN" give
     * -1, takeIf turns that into null, and the elvis picks 2 (English). For example, text("fi",
     * "add") resolves to index 3 and returns "Lisää". text("de", "add") returns "Add". text("et",
     * "nope") finds no row, so getOrNull yields null and the Estonian "network" message is
     * returned. The second line uses getValue and plain indexing, so it throws if "network" is
     * removed or its row has fewer than six columns.
     */
    fun text(lang: String, key: String): String =
        rows[key]?.getOrNull(listOf("ru", "et", "en", "fi", "lv", "lt").indexOf(lang).takeIf { it >= 0 } ?: 2) ?:
        rows.getValue("network")[listOf("ru", "et", "en", "fi", "lv", "lt").indexOf(lang).takeIf { it >= 0 } ?: 2]

    /**
     * A raw string does no escape processing, so each physical line is one row and every
     * character, including Cyrillic and accented letters, is kept literally. A '$' followed by a
     * name would still be read as a template. Being const, the value is a compile-time constant,
     * so rows above can read it even though it is declared later. With a plain val declared after
     * rows, the value would not yet be set when rows is built. split has no limit, so a '|' inside
     * a translation would shift every later column of that row.
     */
    private const val EDITOR_SOURCE = """booking_terms_locked|Условия существующего бронирования защищены. Можно изменить описание и фотографии.|Olemasoleva broneeringu tingimused on kaitstud. Saad muuta kirjeldust ja fotosid.|Existing booking terms are protected. You can edit the description and photos.|Varauksen ehdot on suojattu. Voit muuttaa kuvausta ja valokuvia.|Esošās rezervācijas nosacījumi ir aizsargāti. Varat mainīt aprakstu un attēlus.|Esamos rezervacijos sąlygos apsaugotos. Galite keisti aprašymą ir nuotraukas.
auction|Аукцион|Oksjon|Auction|Huutokauppa|Izsole|Aukcionas
auction_hint|Стартовая цена указана выше. После создания условия торгов нельзя изменить в приложении.|Alghind on ülal. Pärast loomist ei saa rakenduses oksjoni tingimusi muuta.|Starting price is above. Auction terms cannot be edited in the app after creation.|Lähtöhinta on yllä. Ehtoja ei voi muuttaa sovelluksessa luomisen jälkeen.|Sākuma cena ir augstāk. Pēc izveides nosacījumus lietotnē nevar mainīt.|Pradinė kaina nurodyta aukščiau. Sukūrus sąlygų programėlėje keisti negalima.
auction_edit_locked|Условия созданного аукциона защищены от изменений. Ставки и сроки сохранены.|Loodud oksjoni tingimused on muutmise eest kaitstud. Pakkumised ja tähtajad säilivad.|Existing auction terms are protected. Bids and deadlines are preserved.|Olemassa olevan huutokaupan ehdot on suojattu. Tarjoukset ja määräajat säilyvät.|Esošās izsoles nosacījumi ir aizsargāti. Likmes un termiņi ir saglabāti.|Sukurto aukciono sąlygos apsaugotos. Pasiūlymai ir terminai išsaugoti.
start_price|Стартовая цена|Alghind|Starting price|Lähtöhinta|Sākuma cena|Pradinė kaina
auction_days|Длительность торгов, дней|Oksjoni kestus päevades|Auction duration, days|Kesto, päivää|Izsoles ilgums, dienas|Trukmė, dienomis
auction_sale_price|Выкуп сразу, необязательно|Kohe ostmise hind, valikuline|Buy now price, optional|Osta heti -hinta, valinnainen|Tūlītēja pirkuma cena, neobligāti|Pirkimo iš karto kaina, neprivaloma
auction_step|Минимальный шаг ставки|Minimaalne pakkumise samm|Minimum bid increment|Tarjouksen vähimmäiskorotus|Minimālais likmes solis|Mažiausias statymo žingsnis
booking|Аренда и бронирование|Rent ja broneerimine|Rental and booking|Vuokraus ja varaus|Noma un rezervācija|Nuoma ir rezervacija
booking_hint|Задайте условия для новых бронирований. Созданные заказы сохраняют свои условия.|Määra uute broneeringute tingimused. Olemasolevate tellimuste tingimused säilivad.|Set terms for new bookings. Existing orders retain their agreed terms.|Aseta uusien varausten ehdot. Olemassa olevien tilausten ehdot säilyvät.|Norādiet jauno rezervāciju nosacījumus. Esošie pasūtījumi saglabā savus nosacījumus.|Nustatykite naujų rezervacijų sąlygas. Esamų užsakymų sąlygos išlieka.
booking_full_payment_status|Полная оплата при бронировании|Täielik makse broneerimisel|Full payment at booking|Täysi maksu varattaessa|Pilna samaksa rezervējot|Visas mokėjimas rezervuojant
booking_prepayment_percent|Предоплата, 1–100%|Ettemaks, 1–100%|Prepayment, 1–100%|Ennakkomaksu, 1–100%|Priekšapmaksa, 1–100%|Avansas, 1–100%
booking_deposit_status|Нужен возвратный залог|Tagastatav tagatisraha|Refundable deposit required|Palautettava vakuus|Nepieciešams atmaksājams depozīts|Reikalingas grąžinamas užstatas
booking_deposit_amount|Размер залога|Tagatisraha summa|Deposit amount|Vakuuden määrä|Depozīta summa|Užstato suma
booking_max_guests|Максимум гостей, необязательно|Külaliste ülempiir, valikuline|Maximum guests, optional|Vieraiden enimmäismäärä, valinnainen|Viesu skaits, neobligāti|Daugiausia svečių, neprivaloma
booking_min_days|Минимум дней, необязательно|Minimaalne päevade arv, valikuline|Minimum days, optional|Vähintään päiviä, valinnainen|Minimālais dienu skaits, neobligāti|Mažiausiai dienų, neprivaloma
booking_max_days|Максимум дней, необязательно|Maksimaalne päevade arv, valikuline|Maximum days, optional|Enintään päiviä, valinnainen|Maksimālais dienu skaits, neobligāti|Daugiausia dienų, neprivaloma
booking_week_days_price|Цены по дням недели|Hinnad nädalapäeviti|Weekday prices|Viikonpäivien hinnat|Cenas pa nedēļas dienām|Savaitės dienų kainos
base_price_hint|Пустое поле — основная цена объявления.|Tühi väli kasutab kuulutuse põhihinda.|Leave blank to use the listing's base price.|Tyhjä kenttä käyttää ilmoituksen perushintaa.|Tukšs lauks izmanto sludinājuma pamatcenu.|Tuščias laukas naudoja skelbimo bazinę kainą.
booking_special_days|Цены на отдельные даты|Eri kuupäevade hinnad|Prices for specific dates|Tiettyjen päivien hinnat|Cenas konkrētiem datumiem|Konkrečių datų kainos
booking_additional_services|Дополнительные услуги|Lisateenused|Additional services|Lisäpalvelut|Papildu pakalpojumi|Papildomos paslaugos
choose_date|Выбрать дату|Vali kuupäev|Choose date|Valitse päivä|Izvēlēties datumu|Pasirinkti datą
service_name|Название услуги|Teenuse nimi|Service name|Palvelun nimi|Pakalpojuma nosaukums|Paslaugos pavadinimas
add|Добавить|Lisa|Add|Lisää|Pievienot|Pridėti
digital|Цифровой товар|Digitaalne kaup|Digital product|Digitaalinen tuote|Digitāla prece|Skaitmeninė prekė
digital_hint|Укажите содержимое или инструкцию для покупателя после оплаты. В публичном описании их не будет.|Sisesta sisu või juhised ostjale pärast maksmist. Neid ei näidata avalikus kirjelduses.|Enter content or instructions delivered after payment. These are not part of the public description.|Sisältö tai ohjeet ostajalle maksun jälkeen. Ne eivät näy julkisessa kuvauksessa.|Saturs vai norādījumi pircējam pēc apmaksas. Tie nebūs publiskajā aprakstā.|Turinys arba instrukcijos pirkėjui po apmokėjimo. Viešame aprašyme jų nebus.
external_content|Содержимое после оплаты|Sisu pärast maksmist|Content after payment|Sisältö maksun jälkeen|Saturs pēc apmaksas|Turinys po apmokėjimo
digital_ready|Содержимое заполнено и скрыто от публичного просмотра.|Sisu on sisestatud ja avaliku vaate eest peidetud.|Content is saved and hidden from public preview.|Sisältö on täytetty ja piilotettu julkisesta näkymästä.|Saturs ir aizpildīts un slēpts publiskajā skatā.|Turinys užpildytas ir nerodomas viešai.
digital_missing|Добавьте содержимое после оплаты.|Lisa sisu pärast maksmist.|Add the content delivered after payment.|Lisää maksun jälkeinen sisältö.|Pievienojiet saturu pēc apmaksas.|Pridėkite turinį po apmokėjimo.
partner|Партнёрское предложение|Partnerpakkumine|Partner offer|Kumppanitarjous|Partnera piedāvājums|Partnerio pasiūlymas
partner_link|Адрес предложения, https://|Pakkumise aadress, https://|Offer URL, https://|Tarjouksen osoite, https://|Piedāvājuma adrese, https://|Pasiūlymo adresas, https://
partner_button_name|Текст кнопки|Nupu tekst|Button text|Painikkeen teksti|Pogas teksts|Mygtuko tekstas
partner_button_color|Цвет кнопки|Nupu värv|Button colour|Painikkeen väri|Pogas krāsa|Mygtuko spalva
color_black|Чёрный|Must|Black|Musta|Melns|Juoda
color_blue|Синий|Sinine|Blue|Sininen|Zils|Mėlyna
color_green|Зелёный|Roheline|Green|Vihreä|Zaļš|Žalia
color_red|Красный|Punane|Red|Punainen|Sarkans|Raudona

ai|Помочь с описанием|Aita kirjeldada|Help write description|Apua kuvaukseen|Palīdzēt ar aprakstu|Padėti aprašyti
use_ai|Использовать текст|Kasuta teksti|Use text|Käytä tekstiä|Izmantot tekstu|Naudoti tekstą
action_forbidden|Действие сейчас недоступно. Проверьте условия и повторите позже.|Toiming pole praegu saadaval. Kontrolli tingimusi ja proovi hiljem.|This action is unavailable. Check the requirements and try later.|Toiminto ei ole käytettävissä. Tarkista ehdot ja yritä myöhemmin.|Darbība nav pieejama. Pārbaudiet nosacījumus un mēģiniet vēlāk.|Veiksmas negalimas. Patikrinkite sąlygas ir bandykite vėliau.
rate_limited|Слишком много запросов. Попробуйте позже.|Liiga palju päringuid. Proovi hiljem.|Too many requests. Try later.|Liikaa pyyntöjä. Yritä myöhemmin.|Pārāk daudz pieprasījumu. Mēģiniet vēlāk.|Per daug užklausų. Bandykite vėliau.
new|Новое объявление|Uus kuulutus|New listing|Uusi ilmoitus|Jauns sludinājums|Naujas skelbimas
edit|Редактировать|Muuda|Edit|Muokkaa|Rediģēt|Redaguoti
drafts|Мои черновики|Minu mustandid|My drafts|Omat luonnokset|Mani melnraksti|Mano juodraščiai
category|Категория|Kategooria|Category|Kategoria|Kategorija|Kategorija
details|Описание и характеристики|Kirjeldus ja omadused|Description and details|Kuvaus ja ominaisuudet|Apraksts un īpašības|Aprašymas ir savybės
photos|Фотографии|Fotod|Photos|Kuvat|Fotoattēli|Nuotraukos
terms|Цена и контакты|Hind ja kontaktid|Price and contacts|Hinta ja yhteystiedot|Cena un kontakti|Kaina ir kontaktai
preview|Предпросмотр|Eelvaade|Preview|Esikatselu|Priekšskatījums|Peržiūra
next|Далее|Edasi|Next|Seuraava|Tālāk|Toliau
back|Назад|Tagasi|Back|Takaisin|Atpakaļ|Atgal
save|Сохранить черновик|Salvesta mustand|Save draft|Tallenna luonnos|Saglabāt melnrakstu|Išsaugoti juodraštį
saved|Черновик сохранён|Mustand salvestatud|Draft saved|Luonnos tallennettu|Melnraksts saglabāts|Juodraštis išsaugotas
local|Изменения сохранены на устройстве|Muudatused on seadmes salvestatud|Changes saved on this device|Muutokset tallennettu laitteelle|Izmaiņas saglabātas ierīcē|Pakeitimai išsaugoti įrenginyje
title|Название|Pealkiri|Title|Otsikko|Virsraksts|Pavadinimas
text|Описание|Kirjeldus|Description|Kuvaus|Apraksts|Aprašymas
select|Выбрать|Vali|Choose|Valitse|Izvēlēties|Pasirinkti
search|Поиск|Otsi|Search|Haku|Meklēt|Ieškoti
clear|Очистить|Tühjenda|Clear|Tyhjennä|Notīrīt|Išvalyti
apply|Готово|Valmis|Done|Valmis|Gatavs|Atlikta
more|Показать ещё|Näita veel|Show more|Näytä lisää|Rādīt vairāk|Rodyti daugiau
required|Обязательно|Kohustuslik|Required|Pakollinen|Obligāts|Privaloma
photo_hint|Первое фото — обложка. Используйте стрелки, чтобы изменить порядок.|Esimene foto on kaanepilt. Järjekorda muuda nooltega.|The first photo is the cover. Use arrows to reorder.|Ensimmäinen kuva on kansikuva. Muuta järjestystä nuolilla.|Pirmais foto ir vāks. Mainiet secību ar bultiņām.|Pirma nuotrauka yra viršelis. Keiskite tvarką rodyklėmis.
gallery|Из галереи|Galeriist|Gallery|Galleriasta|No galerijas|Iš galerijos
camera|Камера|Kaamera|Camera|Kamera|Kamera|Kamera
remove|Удалить|Eemalda|Remove|Poista|Noņemt|Pašalinti
left|Раньше|Ettepoole|Move earlier|Siirrä aiemmaksi|Pārvietot agrāk|Perkelti pirmyn
right|Позже|Tahapoole|Move later|Siirrä myöhemmäksi|Pārvietot vēlāk|Perkelti atgal
price|Цена|Hind|Price|Hinta|Cena|Kaina
fixed|Фиксированная|Kindel hind|Fixed|Kiinteä|Fiksēta|Fiksuota
no_fixed|От указанной цены|Alates hinnast|Starting price|Alkaen|Sākot no|Nuo
gratis|Бесплатно|Tasuta|Free|Ilmainen|Bezmaksas|Nemokamai
city|Город|Linn|City|Kaupunki|Pilsēta|Miestas
contact_name|Контактное имя|Kontaktisiku nimi|Contact name|Yhteyshenkilö|Kontaktpersona|Kontaktinis vardas
contact_email|Email|E-post|Email|Sähköposti|E-pasts|El. paštas
contact_phone|Телефон|Telefon|Phone|Puhelin|Tālrunis|Telefonas
message|Сообщения|Sõnumid|Messages|Viestit|Ziņojumi|Žinutės
call|Звонки|Kõned|Calls|Puhelut|Zvani|Skambučiai
all|Звонки и сообщения|Kõned ja sõnumid|Calls and messages|Puhelut ja viestit|Zvani un ziņojumi|Skambučiai ir žinutės
hide|Скрыть контакты|Peida kontaktid|Hide contacts|Piilota yhteystiedot|Slēpt kontaktus|Slėpti kontaktus
condition_new|Новый товар|Uus kaup|New item|Uusi tuote|Jauna prece|Nauja prekė
delivery|Доставка доступна|Tarne saadaval|Delivery available|Toimitus saatavilla|Piegāde pieejama|Galimas pristatymas
shop|Магазин|Pood|Shop|Kauppa|Veikals|Parduotuvė
personal|Личное объявление|Isiklik kuulutus|Personal listing|Oma ilmoitus|Personīgs sludinājums|Asmeninis skelbimas
days|Дней размещения|Avaldamispäevi|Listing days|Ilmoituspäiviä|Publicēšanas dienas|Skelbimo dienos
publish|Отправить на публикацию|Saada avaldamiseks|Submit listing|Lähetä julkaistavaksi|Iesniegt publicēšanai|Pateikti skelbimą
save_changes|Сохранить изменения|Salvesta muudatused|Save changes|Tallenna muutokset|Saglabāt izmaiņas|Išsaugoti pakeitimus
publish_hint|Публикация проходит проверки сайта. Деньги этим действием не списываются.|Kuulutus läbib saidi kontrolli. See toiming ei võta raha.|The listing goes through site checks. This action does not charge money.|Ilmoitus tarkistetaan. Tämä toiminto ei veloita rahaa.|Sludinājums tiek pārbaudīts. Šī darbība neiekasē naudu.|Skelbimas bus patikrintas. Šis veiksmas nenuskaičiuoja pinigų.
published|Объявление опубликовано|Kuulutus avaldatud|Listing published|Ilmoitus julkaistu|Sludinājums publicēts|Skelbimas paskelbtas
moderation|Объявление на проверке|Kuulutus on kontrollimisel|Listing under review|Ilmoitus tarkistettavana|Sludinājums tiek pārbaudīts|Skelbimas tikrinamas
payment_needed|Объявление сохранено. Требуется оплата размещения; оплата в приложении ещё не подключена.|Kuulutus salvestatud. Avaldamine on tasuline; rakenduses maksmine pole veel saadaval.|Listing saved. A publication fee is required; in-app payment is not yet available.|Ilmoitus tallennettu. Julkaisumaksu vaaditaan; sovellusmaksu ei vielä ole käytössä.|Sludinājums saglabāts. Nepieciešama maksa; maksājumi lietotnē vēl nav pieejami.|Skelbimas išsaugotas. Reikia mokesčio; mokėjimai programėlėje dar nepasiekiami.
blocked|Объявление сохранено, но не опубликовано. Проверьте статус в списке объявлений.|Kuulutus salvestatud, kuid avaldamata. Vaata olekut kuulutuste loendis.|Listing saved but not published. Check its status in My listings.|Ilmoitus tallennettu, ei julkaistu. Tarkista tila ilmoituslistasta.|Sludinājums saglabāts, bet nav publicēts. Pārbaudiet statusu sarakstā.|Skelbimas išsaugotas, bet nepaskelbtas. Patikrinkite būseną sąraše.
retry|Повторить|Proovi uuesti|Retry|Yritä uudelleen|Mēģināt vēlreiz|Bandyti dar kartą
network|Не удалось связаться с сервером. Черновик сохранён; попробуйте снова.|Serveriga ei saanud ühendust. Mustand on alles; proovi uuesti.|Cannot reach the server. Your draft is kept; try again.|Palvelimeen ei saatu yhteyttä. Luonnos säilyy; yritä uudelleen.|Neizdevās sasniegt serveri. Melnraksts saglabāts; mēģiniet vēlreiz.|Nepavyko prisijungti. Juodraštis išsaugotas; bandykite dar kartą.
stale|Черновик изменён в другом сеансе. Сохраните текст и откройте актуальный черновик заново.|Mustand on teises seansis muutunud. Hoia tekst alles ja ava värske mustand.|Draft changed in another session. Keep your text and reopen the current draft.|Luonnos muuttui toisessa istunnossa. Säilytä teksti ja avaa uusin luonnos.|Melnraksts mainīts citā sesijā. Saglabājiet tekstu un atveriet jaunāko melnrakstu.|Juodraštis pakeistas kitame seanse. Išsaugokite tekstą ir atverkite naujausią juodraštį.
specialized_editor_required|Для этой категории ещё нужен расширенный редактор Android: бронирование, цифровые товары или партнёрские предложения.|See kategooria vajab Androidi laiendatud redaktorit: broneeringud, digikaubad või partnerpakkumised.|This category still needs the extended Android editor: bookings, digital goods or partner offers.|Kategoria tarvitsee laajennetun Android-editorin: varaukset, digituotteet tai kumppanitarjoukset.|Šai kategorijai vajadzīgs paplašināts Android redaktors: rezervācijas, digitālās preces vai partneru piedāvājumi.|Šiai kategorijai reikia išplėstinio Android redaktoriaus: rezervacijos, skaitmeninės prekės ar partnerių pasiūlymai.
verification_required|Для публикации требуется проверка профиля.|Avaldamiseks on vaja profiili kinnitust.|Profile verification is required to publish.|Julkaiseminen vaatii profiilin vahvistuksen.|Publicēšanai nepieciešama profila pārbaude.|Skelbimui reikia patvirtinto profilio.
listing_changed|Объявление изменилось. Откройте новый черновик редактирования, чтобы не затереть изменения.|Kuulutus on muutunud. Ava uus muutmismustand.|Listing changed. Open a new editing draft to preserve those changes.|Ilmoitus on muuttunut. Avaa uusi muokkausluonnos.|Sludinājums mainījies. Atveriet jaunu rediģēšanas melnrakstu.|Skelbimas pasikeitė. Atverkite naują redagavimo juodraštį.
plate_review_required|Проверьте скрытие номеров на фотографиях.|Kontrolli numbrimärkide peitmist fotodel.|Review plate masking in the photos.|Tarkista rekisterikilpien peittäminen kuvista.|Pārbaudiet numurzīmju paslēpšanu fotoattēlos.|Patikrinkite numerių slėpimą nuotraukose.
plate_hint|Обведите номера пальцем. Выделенные области будут скрыты. Проверьте все номера перед подтверждением.|Märgi numbrimärgid sõrmega. Valitud alad peidetakse. Kontrolli kõiki numbreid.|Drag over number plates. Selected areas will be hidden. Check every plate before confirming.|Rajaa rekisterikilvet sormella. Alueet peitetään. Tarkista kaikki kilvet.|Ar pirkstu atzīmējiet numurzīmes. Laukumi tiks paslēpti. Pārbaudiet visas zīmes.|Pirštu pažymėkite numerius. Sritys bus paslėptos. Patikrinkite visus numerius.
plate_warning|Автоопределение недоступно. Выделите номера вручную.|Automaatne tuvastus pole saadaval. Märgi numbrid käsitsi.|Automatic detection unavailable. Mark plates manually.|Automaattitunnistus ei toimi. Merkitse kilvet käsin.|Automātiska noteikšana nav pieejama. Atzīmējiet manuāli.|Automatinis aptikimas negalimas. Pažymėkite ranka.
processing|Результат публикации уточняется. Не создавайте повторное объявление.|Avaldamise tulemus on kontrollimisel. Ära loo duplikaati.|Publication result is being checked. Do not create a duplicate.|Julkaisun tulosta tarkistetaan. Älä luo kaksoiskappaletta.|Publicēšanas rezultāts tiek pārbaudīts. Neveidojiet dublikātu.|Tikrinamas paskelbimo rezultatas. Nekurkite dublikato.
discard|Удалить черновик|Kustuta mustand|Delete draft|Poista luonnos|Dzēst melnrakstu|Ištrinti juodraštį
pause|Снять с публикации|Peata avaldamine|Unpublish|Poista julkaisusta|Noņemt no publicēšanas|Nebeskelbti
sold|Отметить проданным|Märgi müüduks|Mark sold|Merkitse myydyksi|Atzīmēt pārdotu|Pažymėti parduotą
renew|Продлить|Pikenda|Renew|Uudista|Pagarināt|Pratęsti
confirm|Подтвердить|Kinnita|Confirm|Vahvista|Apstiprināt|Patvirtinti
invalid_image|Не удалось загрузить фото. Выберите другое изображение.|Fotot ei saanud laadida. Vali teine pilt.|Photo could not be loaded. Choose another image.|Kuvaa ei voitu ladata. Valitse toinen.|Neizdevās ielādēt foto. Izvēlieties citu.|Nepavyko įkelti nuotraukos. Pasirinkite kitą.
draft_storage|Не удалось сохранить черновик на устройстве. Сохраните его на сервере кнопкой ниже.|Mustandit ei saanud seadmesse salvestada. Salvesta see alloleva nupuga serverisse.|Could not save draft on this device. Use Save draft to save it on the server.|Luonnosta ei voitu tallentaa laitteelle. Tallenna se palvelimelle painikkeella.|Melnrakstu nevarēja saglabāt ierīcē. Saglabājiet to serverī ar pogu.|Nepavyko išsaugoti įrenginyje. Išsaugokite juodraštį serveryje mygtuku.
empty|Ничего не найдено|Midagi ei leitud|Nothing found|Ei tuloksia|Nekas nav atrasts|Nieko nerasta
expires|Черновики на сервере хранятся 30 дней. Фото с проверкой номеров нужно подтвердить и отправить в течение суток.|Serveri mustandid säilivad 30 päeva. Numbrikontrolliga fotod kinnita ja saada 24 tunni jooksul.|Server drafts are kept for 30 days. Plate-review photos must be confirmed and submitted within 24 hours.|Palvelinluonnokset säilyvät 30 päivää. Kilpikuvat on vahvistettava ja lähetettävä vuorokaudessa.|Servera melnraksti glabājas 30 dienas. Numurzīmju foto apstipriniet un nosūtiet diennakts laikā.|Serverio juodraščiai saugomi 30 dienų. Numerių nuotraukas patvirtinkite ir pateikite per parą.
unit|Единица цены|Hinnaühik|Price unit|Hintayksikkö|Cenas vienība|Kainos vienetas
currency|Валюта|Valuuta|Currency|Valuutta|Valūta|Valiuta
auto_title|Название будет сформировано из характеристик.|Pealkiri koostatakse omadustest.|The title is generated from characteristics.|Otsikko muodostetaan ominaisuuksista.|Virsraksts tiks veidots no īpašībām.|Pavadinimas bus sudarytas iš savybių.
changes_review|Изменения могут потребовать повторной модерации.|Muudatused võivad vajada uut kontrolli.|Changes may need another review.|Muutokset voivat vaatia uuden tarkistuksen.|Izmaiņām var būt vajadzīga atkārtota pārbaude.|Pakeitimams gali reikėti pakartotinio tikrinimo.
choose_parent|Сначала выберите предыдущую характеристику.|Vali esmalt eelnev omadus.|Choose the parent characteristic first.|Valitse ensin edeltävä ominaisuus.|Vispirms izvēlieties iepriekšējo īpašību.|Pirmiausia pasirinkite ankstesnę savybę.
cancel|Отмена|Loobu|Cancel|Peruuta|Atcelt|Atšaukti"""
}
