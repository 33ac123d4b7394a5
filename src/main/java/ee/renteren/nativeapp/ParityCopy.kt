/*
 * Serves fixed interface text in six languages for recommendation feeds, hiding listings from the
 * feed, personalisation and consent settings, listing actions such as reporting, contacts and QR
 * codes, purchase hints and profile shortcuts. Each key maps to a list whose positions stand for
 * languages, and the lookup turns a language code into one of those positions. The public `text`
 * entry point tries this table first and hands any key not found here to `CatalogFeatureCopy.text`
 * with the same arguments. The table is built once when the object is first used and is never
 * changed, so lookups share read-only state.
 */
package ee.renteren.nativeapp

/** Static recommendation and listing-action copy. */
internal object ParityCopy {
    /**
     * Keyed by message identifier; each value list is positional, and its order must match the
     * language list in `textOrNull` (ru, et, en, fi, lv, lt). Adding a language means appending a
     * translation to every row and adding the code at the same position in that list. A row with
     * fewer entries than the resolved index would make the lookup throw IndexOutOfBoundsException
     * rather than fall back. Keys must be unique, because `mapOf` keeps only the last pair for a
     * repeated key, so a second row with the same key would silently replace the first.
     */
    private val rows = mapOf(
        "actions" to listOf("Действия с рекомендацией", "Soovituse toimingud", "Recommendation actions", "Suosituksen toiminnot", "Darbības ar ieteikumu", "Rekomendacijos veiksmai"),
        "hide_ad" to listOf("Не интересует это объявление", "See kuulutus ei huvita", "Not interested in this listing", "Tämä ilmoitus ei kiinnosta", "Šis sludinājums neinteresē", "Šis skelbimas nedomina"),
        "hide_category" to listOf("Не интересует эта категория", "See kategooria ei huvita", "Not interested in this category", "Tämä kategoria ei kiinnosta", "Šī kategorija neinteresē", "Ši kategorija nedomina"),
        "hide_city" to listOf("Не подходит этот город", "See linn ei sobi", "This city does not suit me", "Tämä kaupunki ei sovi", "Šī pilsēta neder", "Šis miestas netinka"),
        "hide_seller" to listOf("Не показывать этого продавца", "Peida selle müüja kuulutused", "Hide this seller", "Piilota tämä myyjä", "Nerādīt šo pārdevēju", "Nerodyti šio pardavėjo"),
        "hidden" to listOf("Скрыто из ленты", "Voost peidetud", "Hidden from the feed", "Piilotettu syötteestä", "Paslēpts no plūsmas", "Paslėpta sraute"),
        "undo" to listOf("Отменить", "Võta tagasi", "Undo", "Kumoa", "Atsaukt", "Atšaukti"),
        "close" to listOf("Закрыть", "Sulge", "Close", "Sulje", "Aizvērt", "Uždaryti"),
        "settings_hint" to listOf("Объявления подбираются прямо в общей ленте. Здесь можно управлять персонализацией и скрытыми предложениями.", "Soovitused on otse üldises kuulutuste voos. Siin saad hallata isikupärastamist ja peidetud pakkumisi.", "Recommendations appear in the main feed. Manage personalisation and hidden listings here.", "Suositukset näkyvät yleisessä syötteessä. Hallitse personointia ja piilotettuja ilmoituksia täällä.", "Ieteikumi parādās kopējā plūsmā. Šeit pārvaldiet personalizāciju un paslēptos piedāvājumus.", "Rekomendacijos rodomos bendrame sraute. Čia valdykite suasmeninimą ir paslėptus pasiūlymus."),
        "personalization" to listOf("Персонализация", "Isikupärastamine", "Personalisation", "Personointi", "Personalizācija", "Suasmeninimas"),
        "enabled" to listOf("Включена", "Sisse lülitatud", "Enabled", "Käytössä", "Ieslēgta", "Įjungta"),
        "paused" to listOf("Выключена или нет согласия на персонализацию", "Peatatud või isikupärastamise nõusolek puudub", "Paused or personalisation consent is missing", "Keskeytetty tai personointilupa puuttuu", "Apturēta vai nav piekrišanas personalizācijai", "Pristabdyta arba nėra sutikimo suasmeninti"),
        "hidden_title" to listOf("Скрыто из ленты", "Voost peidetud", "Hidden from the feed", "Piilotettu syötteestä", "Paslēpts no plūsmas", "Paslėpta sraute"),
        "hidden_hint" to listOf("Ваш выбор объявлений, категорий, городов и продавцов. Эти ограничения действуют только в общей ленте и рекомендациях, а не в поиске.", "Sinu peidetud kuulutused, kategooriad, linnad ja müüjad. Need valikud kehtivad üldvoos ja soovitustes, mitte otsingus.", "Your hidden listings, categories, cities and sellers. These preferences affect the main feed and recommendations, not search.", "Piilotetut ilmoitukset, kategoriat, kaupungit ja myyjät. Valinnat koskevat syötettä ja suosituksia, eivät hakua.", "Paslēptie sludinājumi, kategorijas, pilsētas un pārdevēji. Izvēles attiecas uz plūsmu un ieteikumiem, nevis meklēšanu.", "Paslėpti skelbimai, kategorijos, miestai ir pardavėjai. Parinktys taikomos srautui ir rekomendacijoms, o ne paieškai."),
        "restore" to listOf("Снова показывать скрытое", "Näita peidetut uuesti", "Show hidden items again", "Näytä piilotetut uudelleen", "Atkal rādīt paslēpto", "Vėl rodyti paslėptus"),
        "clear_confirm" to listOf("Сбросить историю подборки и скрытые предложения? Избранное сохранится.", "Kas lähtestada soovituste ajalugu ja peidetud pakkumised? Lemmikud säilivad.", "Reset recommendation history and hidden listings? Favourites will stay saved.", "Nollataanko suositushistoria ja piilotetut ilmoitukset? Suosikit säilyvät.", "Atiestatīt ieteikumu vēsturi un paslēptos piedāvājumus? Izlase saglabāsies.", "Atkurti rekomendacijų istoriją ir paslėptus pasiūlymus? Mėgstamiausi išliks."),
        "limit" to listOf("Достигнут лимит скрытых предложений. Сбросьте его в настройках подборки в профиле.", "Peidetud pakkumiste limiit on täis. Lähtesta see profiili soovituste seadetes.", "Hidden preference limit reached. Reset it in your profile recommendation settings.", "Piilotusten raja täyttyi. Nollaa se profiilin suositusasetuksissa.", "Sasniegts paslēpto piedāvājumu limits. Atiestatiet to profila ieteikumu iestatījumos.", "Pasiektas slėpimo limitas. Atkurkite jį profilio rekomendacijų nustatymuose."),
        "unavailable" to listOf("Рекомендации сейчас отключены.", "Soovitused on praegu välja lülitatud.", "Recommendations are currently disabled.", "Suositukset eivät ole tällä hetkellä käytössä.", "Ieteikumi pašlaik ir izslēgti.", "Rekomendacijos šiuo metu išjungtos."),
        "title" to listOf("Для вас", "Sulle", "For you", "Sinulle", "Jums", "Jums"),
        "popular" to listOf("Популярное сейчас", "Praegu populaarsed", "Popular now", "Suosittua nyt", "Šobrīd populāri", "Dabar populiaru"),
        "discovery" to listOf("Новые находки", "Uued leiud", "New discoveries", "Uusia löytöjä", "Jauni atradumi", "Nauji atradimai"),
        "hint" to listOf("Подборка по вашим просмотрам и избранному. Чем больше находок, тем точнее рекомендации.", "Valik sinu vaatamiste ja lemmikute põhjal. Rohkem leide, täpsemad soovitused.", "Selected from your views and favourites. More discoveries make recommendations more relevant.", "Valittu katselujesi ja suosikkiesi perusteella. Useammat löydöt tarkentavat suosituksia.", "Atlase pēc jūsu skatījumiem un izlases. Vairāk atradumu padara ieteikumus precīzākus.", "Atrinkta pagal peržiūras ir mėgstamiausius. Daugiau atradimų padeda tikslinti rekomendacijas."),
        "consent_hint" to listOf("Актуальные находки без личной истории. Персонализацию можно включить в настройках cookies.", "Värsked leiud ilma isikliku ajaloota. Isikupärastamise saad lubada küpsiste seadetes.", "Current finds without personal history. Enable personalisation in cookie settings.", "Ajankohtaisia löytöjä ilman henkilökohtaista historiaa. Ota personointi käyttöön evästeasetuksissa.", "Aktuāli atradumi bez personīgās vēstures. Personalizāciju var ieslēgt sīkdatņu iestatījumos.", "Aktualūs atradimai be asmeninės istorijos. Suasmeninimą galite įjungti slapukų nustatymuose."),
        "manage" to listOf("Вся подборка", "Kogu valik", "View collection", "Koko valikoima", "Visa atlase", "Visa atranka"),
        "recent" to listOf("Недавно смотрели", "Hiljuti vaadatud", "Recently viewed", "Äskettäin katsotut", "Nesen skatīts", "Neseniai peržiūrėta"),
        "settings" to listOf("Настроить подборку", "Valiku seaded", "Recommendation settings", "Suositusasetukset", "Atlases iestatījumi", "Atrankos nustatymai"),
        "history_hint" to listOf("Очистка сбрасывает историю рекомендаций и скрытые карточки. Избранное сохраняется; для новой подборки будут учитываться только новые добавления.", "Tühjendamine lähtestab soovituste ajaloo ja peidetud kaardid. Lemmikud säilivad; uues valikus arvestatakse ainult uusi lisamisi.", "Clearing resets recommendation history and hidden cards. Favourites remain saved; only newly added favourites will influence the next collection.", "Tyhjennys nollaa suositushistorian ja piilotetut kortit. Suosikit säilyvät, mutta vain uudet lisäykset vaikuttavat seuraavaan valikoimaan.", "Notīrīšana atiestata ieteikumu vēsturi un slēptās kartītes. Izlase saglabājas; jaunajā atlasē izmantos tikai jaunos papildinājumus.", "Išvalius atkuriama rekomendacijų istorija ir paslėptos kortelės. Mėgstamiausi išlieka; naujai atrankai naudojami tik nauji papildymai."),
        "clear" to listOf("Очистить историю подборки", "Tühjenda valiku ajalugu", "Clear recommendation history", "Tyhjennä suositushistoria", "Notīrīt atlases vēsturi", "Išvalyti atrankos istoriją"),
        "pause" to listOf("Остановить персонализацию", "Peata isikupärastamine", "Pause personalisation", "Keskeytä personointi", "Apturēt personalizāciju", "Pristabdyti suasmeninimą"),
        "resume" to listOf("Возобновить", "Jätka", "Resume", "Jatka", "Atsākt", "Tęsti"),
        "consent" to listOf("Настройки cookies", "Küpsiste seaded", "Cookie settings", "Evästeasetukset", "Sīkdatņu iestatījumi", "Slapukų nustatymai"),
        "hide" to listOf("Не интересно", "Ei huvita", "Not interested", "Ei kiinnosta", "Neinteresē", "Nedomina"),
        "empty" to listOf("Пока нет подходящих объявлений. Загляните позже.", "Sobivaid kuulutusi veel pole. Vaata hiljem uuesti.", "No matching listings yet. Check back later.", "Sopivia ilmoituksia ei vielä ole. Palaa myöhemmin.", "Pagaidām nav piemērotu sludinājumu. Ieskatieties vēlāk.", "Tinkamų skelbimų dar nėra. Užsukite vėliau."),
        "view_reason" to listOf("По вашим просмотрам", "Sinu vaatamiste põhjal", "Based on your views", "Katselujesi perusteella", "Pēc jūsu skatījumiem", "Pagal jūsų peržiūras"),
        "favorite_reason" to listOf("Похоже на избранное", "Sarnane lemmikutele", "Similar to your favourites", "Samankaltaisia kuin suosikkisi", "Līdzīgs izlasei", "Panašu į mėgstamiausius"),
        "listing_actions" to listOf("Действия с объявлением", "Kuulutuse toimingud", "Listing actions", "Ilmoituksen toiminnot", "Sludinājuma darbības", "Skelbimo veiksmai"),
        "copy_link" to listOf("Скопировать ссылку", "Kopeeri link", "Copy link", "Kopioi linkki", "Kopēt saiti", "Kopijuoti nuorodą"),
        "report" to listOf("Пожаловаться", "Teata", "Report", "Ilmoita", "Ziņot", "Pranešti"),
        "report_hint" to listOf("Опишите причину жалобы. Администратор проверит объявление.", "Kirjelda põhjust. Administraator kontrollib kuulutust.", "Describe the issue. An administrator will review the listing.", "Kuvaile ongelma. Ylläpito tarkistaa ilmoituksen.", "Aprakstiet problēmu. Administrators pārbaudīs sludinājumu.", "Aprašykite problemą. Administratorius patikrins skelbimą."),
        "report_sent" to listOf("Жалоба принята", "Teade vastu võetud", "Report received", "Ilmoitus vastaanotettu", "Ziņojums saņemts", "Pranešimas gautas"),
        "send_report" to listOf("Отправить жалобу", "Saada teade", "Submit report", "Lähetä ilmoitus", "Nosūtīt ziņojumu", "Siųsti pranešimą"),
        "contacts" to listOf("Контакты продавца", "Müüja kontaktid", "Seller contacts", "Myyjän yhteystiedot", "Pārdevēja kontakti", "Pardavėjo kontaktai"),
        "call" to listOf("Позвонить", "Helista", "Call", "Soita", "Zvanīt", "Skambinti"),
        "contacts_unavailable" to listOf("Продавец не указал доступный телефон. Напишите ему в чате.", "Telefon pole saadaval. Kirjuta müüjale vestluses.", "No phone is available. Contact the seller in chat.", "Puhelinta ei ole saatavilla. Kirjoita myyjälle.", "Tālrunis nav pieejams. Rakstiet pārdevējam.", "Telefono nėra. Parašykite pardavėjui."),
        "verification_required" to listOf("Для просмотра контактов требуется подтверждение профиля. Можно написать продавцу в чате.", "Kontaktide vaatamiseks kinnita profiil. Võid müüjale kirjutada.", "Verify your profile to view contacts. You can message the seller.", "Vahvista profiili nähdäksesi yhteystiedot. Voit kirjoittaa myyjälle.", "Lai skatītu kontaktus, apstipriniet profilu. Varat rakstīt pārdevējam.", "Patvirtinkite profilį kontaktams peržiūrėti. Galite parašyti pardavėjui."),
        "action_error" to listOf("Не удалось выполнить действие. Попробуйте ещё раз.", "Toiming ebaõnnestus. Proovi uuesti.", "Could not complete the action. Try again.", "Toiminto epäonnistui. Yritä uudelleen.", "Darbība neizdevās. Mēģiniet vēlreiz.", "Veiksmas nepavyko. Bandykite dar kartą."),
        "qr_title" to listOf("QR объявления", "Kuulutuse QR-kood", "Listing QR code", "Ilmoituksen QR-koodi", "Sludinājuma QR kods", "Skelbimo QR kodas"),
        "qr_hint" to listOf("Откроет это объявление на Renteren. QR не подтверждает оплату.", "Avab selle Zeppiku kuulutuse. QR ei kinnita makset.", "Opens this listing on Renteren. QR does not confirm payment.", "Avaa ilmoituksen Zeppikissä. QR ei vahvista maksua.", "Atver šo sludinājumu Renteren. QR neapstiprina maksājumu.", "Atidaro šį skelbimą Renteren. QR nepatvirtina mokėjimo."),
        "new_condition" to listOf("Новое", "Uus", "New", "Uusi", "Jauns", "Nauja"),
        "delivery_available" to listOf("Есть доставка", "Tarne olemas", "Delivery available", "Toimitus saatavilla", "Pieejama piegāde", "Galimas pristatymas"),
        "secure_purchase" to listOf("Покупка через Renteren", "Ost Zeppikus", "Buy through Renteren", "Osta Zeppikissä", "Pirkums Renteren", "Pirkimas Renteren"),
        "purchase_hint" to listOf("Условия и итоговая сумма — в корзине. Запрос сначала подтверждает продавец. Сообщение в чате не подтверждает оплату.", "Tingimused ja kogusumma on ostukorvis. Müüja kinnitab esmalt taotluse. Vestlussõnum ei kinnita makset.", "Review terms and the total in your cart. The seller confirms your request first. A chat message is not proof of payment.", "Ehdot ja loppusumma näkyvät ostoskorissa. Myyjä vahvistaa pyynnön ensin. Viesti ei vahvista maksua.", "Noteikumi un kopsumma ir grozā. Pārdevējs vispirms apstiprina pieprasījumu. Ziņa neapstiprina maksājumu.", "Sąlygos ir suma pateikiamos krepšelyje. Pardavėjas pirmiausia patvirtina užklausą. Žinutė nepatvirtina mokėjimo."),
        "rental_terms" to listOf("Условия аренды", "Renditingimused", "Rental terms", "Vuokraehdot", "Nomas noteikumi", "Nuomos sąlygos"),
        "location" to listOf("Местоположение", "Asukoht", "Location", "Sijainti", "Atrašanās vieta", "Vieta"),
        "published" to listOf("Опубликовано", "Avaldatud", "Published", "Julkaistu", "Publicēts", "Paskelbta"),
        "edit_listing" to listOf("Редактировать объявление", "Muuda kuulutust", "Edit listing", "Muokkaa ilmoitusta", "Rediģēt sludinājumu", "Redaguoti skelbimą"),
        "profile_language" to listOf("Язык и страна", "Keel ja riik", "Language and country", "Kieli ja maa", "Valoda un valsts", "Kalba ir šalis"),
        "open_public_profile" to listOf("Мой публичный профиль", "Minu avalik profiil", "My public profile", "Julkinen profiilini", "Mans publiskais profils", "Mano viešas profilis"),
        "profile_activity" to listOf("Мои объявления", "Minu kuulutused", "My listings", "Omat ilmoitukset", "Mani sludinājumi", "Mano skelbimai"),
        "profile_account" to listOf("Мой аккаунт", "Minu konto", "My account", "Oma tili", "Mans konts", "Mano paskyra"),
        "profile_shortcuts" to listOf("Быстрый доступ", "Kiirvalikud", "Quick access", "Pikavalinnat", "Ātrā piekļuve", "Greita prieiga"),
        "saved_language" to listOf("Язык сохранён в профиле", "Keel on profiilis salvestatud", "Language saved to your profile", "Kieli tallennettu profiiliin", "Valoda saglabāta profilā", "Kalba išsaugota profilyje"),
        "feed_empty" to listOf("Все объявления на этой странице скрыты", "Kõik selle lehe kuulutused on peidetud", "All listings on this page are hidden", "Kaikki sivun ilmoitukset on piilotettu", "Visi lapas sludinājumi ir paslēpti", "Visi šio puslapio skelbimai paslėpti"),
    )
    /**
     * Returns null only when the key is absent from the table. An unknown language does not return
     * null; it falls back to English. The language code is matched exactly against the six codes,
     * and its position selects the translation. `indexOf` gives -1 for a code not in the list, and
     * `takeIf` turns that into null so the elvis operator picks index 2. For example, ("fi",
     * "undo") gives index 3, "Kumoa". ("de", "undo") and ("EN", "undo") both give -1 and then
     * index 2, "Undo", because matching is case-sensitive. ("en", "missing_key") gives null.
     */
    fun textOrNull(language: String, key: String): String? = rows[key]?.let { values -> values[listOf("ru", "et", "en", "fi", "lv", "lt").indexOf(language).takeIf { it >= 0 } ?: 2] }
    /**
     * Falls through to `CatalogFeatureCopy.text` only when `textOrNull` yields null, which happens
     * only for keys missing from this table. A key defined here therefore always wins, even for an
     * unrecognised language, where this table already answers in English. For example, ("lv",
     * "close") returns "Aizvērt" without consulting the catalog. ("lv", "some_catalog_key") passes
     * both arguments unchanged to `CatalogFeatureCopy.text`, so its result, including its handling
     * of unknown keys, decides the outcome. Moving a key between the two tables changes which
     * translation set is used.
     */
    fun text(language: String, key: String): String = textOrNull(language, key) ?: CatalogFeatureCopy.text(language, key)
}
