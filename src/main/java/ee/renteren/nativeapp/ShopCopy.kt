/*
 * Resolves a UI string for a language code and key by checking, in order, the shop's own table,
 * six feature tables, the general UiCopy table, and finally one special case. The shop table maps
 * each key to six translations joined by '|', laid out in the same order as langs, so a language's
 * position in langs is its column. An unknown language code falls back to column 2, the English
 * text. A key that nothing recognises comes back unchanged, except hours_date, which borrows the
 * hours_invalid text. Both private tables are built when the object is first accessed and are only
 * read afterwards.
 */
package ee.renteren.nativeapp

/**
 * Holds no state beyond the two private tables, and text is its only public entry point.
 */
object ShopCopy {
    /**
     * Precedence matters here. A key present both in this object's rows and in a feature table
     * always resolves from rows, and the other table is never consulted for it. The result is
     * never null; at worst it is "" or the key itself.
     */
    fun text(lang: String, key: String): String {
        // A row hit returns immediately, even when the chosen column is empty, so later tables
        // never see that key. For example, text("fi", "sort_title") finds index 3 and returns
        // "Nimen mukaan"; text("de", "sort_title") gets -1, switches to column 2 and returns "By
        // title".
        rows[key]?.let { values ->
            val index = langs.indexOf(lang)
            // getOrElse covers rows with fewer than six columns. The "active" row is a single
            // empty string, so split yields one element: index 0 returns that "" and any higher
            // index returns "" through the default. A translation containing '|' would add a
            // column and shift every later language by one.
            return values.split('|').getOrElse(if (index >= 0) index else 2) { "" }
        }
        // Keys owned by other feature tables are answered by the first table that knows them.
        for ((has, copy) in listOf(
            ProfileCopy::contains to ProfileCopy::text,
            EditorCopy::contains to EditorCopy::text,
            ChatCopy::contains to ChatCopy::text,
            AccountCopy::contains to AccountCopy::text,
            CatalogFeatureCopy::contains to CatalogFeatureCopy::text,
            BrowseCopy::contains to BrowseCopy::text,
        )) {
            // The first table whose contains accepts the key wins, so the listed order decides
            // between tables that share a key. The language code is passed through unchanged, so
            // those tables apply their own handling of unknown codes.
            if (has(key)) return copy(lang, key)
        }
        // UiCopy is asked only after every feature table has declined the key.
        val general = UiCopy.text(lang, key)
        // A result equal to the key is read as no match. A translation that happened to equal its
        // own key would therefore fall through to the lines below instead of being returned.
        if (general != key) return general
        // "hours_date" reuses the generic schedule error text.
        val fallback = rows["hours_invalid"]!!.split('|')[if (lang in langs) langs.indexOf(lang) else 2]
        // The hours_invalid lookup above runs for every key that reaches this point, not only
        // hours_date. That row must exist, or the !! throws NullPointerException for any unknown
        // key. Its column choice matches the row lookup: a listed language maps to its index 0–5
        // and anything else maps to 2. Any other key is returned as-is, so a missing translation
        // shows the raw key instead of failing.
        return if (key == "hours_date") fallback else key
    }

    /**
     * Column order of every stored row. It must match the listOf order inside put, or each
     * language would read another language's text. Index 2 (en) is the fallback column used by
     * text.
     */
    private val langs = listOf("ru", "et", "en", "fi", "lv", "lt")
    /**
     * Keys are unique in a map, so repeating a key in the calls below would silently replace the
     * earlier row with the later one.
     */
    private val rows = buildMap<String, String> {
        // Each row is stored as one '|'-joined string in ru, et, en, fi, lv, lt order.
        fun put(key: String, en: String, ru: String, et: String, fi: String, lv: String, lt: String) {
            // The parameters take English first, but the stored string puts it third to line up
            // with langs. Callers must pass arguments in put's parameter order, not storage order.
            // For example, choose_city is stored as "Выбрать город|Vali linn|Choose city|Valitse
            // kaupunki|Izvēlēties pilsētu|Pasirinkti miestą".
            this.put(key, listOf(ru, et, en, fi, lv, lt).joinToString("|"))
        }
        put("choose_city", "Choose city", "Выбрать город", "Vali linn", "Valitse kaupunki", "Izvēlēties pilsētu", "Pasirinkti miestą")
        // This is a separate key from "unsaved" further down; each resolves to its own text, and
        // neither is derived from the other.
        put("unsaved_hint", "There are unsaved changes. Return to the form to save, or discard them.", "Есть несохранённые изменения. Вернитесь к форме, чтобы сохранить их, или отмените изменения.", "Muudatused on salvestamata. Salvestage vorm või loobuge muudatustest.", "Muutoksia ei ole tallennettu. Tallenna lomake tai hylkää muutokset.", "Ir nesaglabātas izmaiņas. Saglabājiet veidlapu vai atmetiet izmaiņas.", "Yra neišsaugotų pakeitimų. Išsaugokite formą arba atmeskite pakeitimus.")
        put("sort_newest", "Newest first", "Сначала новые", "Uuemad enne", "Uusimmat ensin", "Jaunākie vispirms", "Naujausi pirmiausia")
        put("sort_title", "By title", "По названию", "Nime järgi", "Nimen mukaan", "Pēc nosaukuma", "Pagal pavadinimą")
        put("sort_price_up", "Price: low to high", "Цена по возрастанию", "Hind kasvavalt", "Hinta nousevasti", "Cena augoši", "Kaina didėjančiai")
        put("sort_price_down", "Price: high to low", "Цена по убыванию", "Hind kahanevalt", "Hinta laskevasti", "Cena dilstoši", "Kaina mažėjančiai")
        put("sort_stock_up", "Lowest stock first", "Сначала малые остатки", "Väiksem laoseis enne", "Pienin varasto ensin", "Mazākie atlikumi vispirms", "Mažiausi likučiai pirmiausia")
        put("save_promo_draft", "Save promotion draft", "Сохранить черновик акции", "Salvesta kampaania mustand", "Tallenna tarjousluonnos", "Saglabāt akcijas melnrakstu", "Išsaugoti akcijos juodraštį")
        put("draft", "Draft", "Черновик", "Mustand", "Luonnos", "Melnraksts", "Juodraštis")
        put("about", "About the shop", "О магазине", "Poest", "Tietoa kaupasta", "Par veikalu", "Apie parduotuvę")
        put("open", "Open workspace", "Открыть кабинет", "Ava töölaud", "Avaa työtila", "Atvērt kabinetu", "Atidaryti kabinetą")
        put("open_shop", "View storefront", "Открыть витрину", "Ava poe vaade", "Näytä kauppa", "Atvērt veikalu", "Atidaryti parduotuvę")
        put("retry_save", "Retry save", "Повторить сохранение", "Proovi salvestada uuesti", "Yritä tallentaa uudelleen", "Atkārtot saglabāšanu", "Kartoti išsaugojimą")
        put("status", "Status", "Статус", "Olek", "Tila", "Statuss", "Būsena")
        // "inactive" is its own row with six columns. It is not related to the "active" row below,
        // which resolves to an empty string.
        put("inactive", "Inactive", "Неактивные", "Mitteaktiivsed", "Ei aktiiviset", "Neaktīvie", "Neaktyvūs")
        put("low", "Low stock", "Мало в наличии", "Väike laoseis", "Vähän varastossa", "Maz atlikumu", "Mažas likutis")
        put("out", "Out of stock", "Нет в наличии", "Otsas", "Loppuunmyyty", "Nav noliktavā", "Nėra sandėlyje")
        put("available", "In stock", "В наличии", "Laos", "Varastossa", "Ir noliktavā", "Yra sandėlyje")
        put("blocked", "Blocked", "Заблокирован", "Blokeeritud", "Estetty", "Bloķēts", "Užblokuota")
        put("ended", "Ended", "Завершена", "Lõppenud", "Päättynyt", "Beigusies", "Baigta")
        put("changed", "Product changed", "Товар изменён", "Toode muudetud", "Tuote muuttunut", "Prece mainīta", "Prekė pakeista")
        put("conflict", "Needs review", "Требует проверки", "Vajab kontrolli", "Tarkistettava", "Jāpārbauda", "Reikia patikrinti")
        put("advanced_automation", "Automation rules are enabled and take priority over the away reply.", "Включены правила автоответов. Они имеют приоритет перед ответом «Нет на месте».", "Automaatsed reeglid on sees ja neil on eemalolekuvastuse ees eelis.", "Automaattiset säännöt ovat käytössä ja ohittavat poissaolovastauksen.", "Automātisko atbilžu noteikumiem ir prioritāte pār prombūtnes atbildi.", "Įjungtos automatinės taisyklės turi pirmenybę prieš išvykimo atsakymą.")
        put("cancel_promo", "End promotion and restore the price?", "Завершить акцию и восстановить цену?", "Lõpetada kampaania ja taastada hind?", "Lopetetaanko tarjous ja palautetaanko hinta?", "Beigt akciju un atjaunot cenu?", "Baigti akciją ir atkurti kainą?")
        put("shops", "Shops", "Магазины", "Poed", "Kaupat", "Veikali", "Parduotuvės")
        put("business", "Business", "Для бизнеса", "Ettevõtjale", "Yrityksille", "Uzņēmumiem", "Verslui")
        put("overview", "Overview", "Обзор", "Ülevaade", "Yleiskatsaus", "Pārskats", "Apžvalga")
        put("editor", "Design and contacts", "Оформление и контакты", "Kujundus ja kontaktid", "Ulkoasu ja yhteystiedot", "Noformējums un kontakti", "Išvaizda ir kontaktai")
        // This row answers "hours" alone. Related keys such as hours_type, hours_invalid,
        // hours_order and hours_overlap have their own rows further down. hours_date has no row
        // and is handled at the end of text.
        put("hours", "Opening hours", "Время работы", "Lahtiolekuajad", "Aukioloajat", "Darba laiks", "Darbo laikas")
        put("pages", "Shop information", "Информация магазина", "Poe teave", "Kaupan tiedot", "Veikala informācija", "Parduotuvės informacija")
        put("stock", "Products and stock", "Товары и остатки", "Tooted ja laoseis", "Tuotteet ja varasto", "Preces un atlikumi", "Prekės ir likučiai")
        put("analytics", "30-day statistics", "Статистика за 30 дней", "30 päeva statistika", "30 päivän tilastot", "30 dienu statistika", "30 dienų statistika")
        put("team", "Team", "Команда", "Meeskond", "Tiimi", "Komanda", "Komanda")
        put("replies", "Quick replies", "Быстрые ответы", "Kiirvastused", "Pikavastaukset", "Ātrās atbildes", "Greitieji atsakymai")
        put("channel", "Shop channel", "Канал магазина", "Poe kanal", "Kaupan kanava", "Veikala kanāls", "Parduotuvės kanalas")
        put("promotions", "Promotions", "Акции и скидки", "Kampaaniad", "Tarjoukset", "Akcijas", "Akcijos")
        put("create_shop", "Create shop", "Создать магазин", "Loo pood", "Luo kauppa", "Izveidot veikalu", "Sukurti parduotuvę")
        put("plans", "Shop plans", "Тарифы для магазина", "Poe paketid", "Kaupan paketit", "Veikala plāni", "Parduotuvės planai")
        put("plan_required", "This action requires an eligible plan.", "Для этого действия нужен подходящий тариф.", "Selleks on vaja sobivat paketti.", "Toiminto vaatii sopivan paketin.", "Šai darbībai vajadzīgs atbilstošs plāns.", "Šiam veiksmui reikia tinkamo plano.")
        put("plan_payment", "Plan checkout will arrive with in-app payments. Current terms are shown here.", "Оплата тарифов в приложении появится вместе с платежами. Здесь показаны действующие условия.", "Pakettide eest tasumine lisandub koos maksetega. Siin on praegused tingimused.", "Pakettien osto lisätään sovellusmaksujen yhteydessä. Tässä ovat nykyiset ehdot.", "Plānu apmaksa tiks pievienota kopā ar maksājumiem. Šeit redzami pašreizējie nosacījumi.", "Planų apmokėjimas bus pridėtas kartu su mokėjimais. Čia pateiktos dabartinės sąlygos.")
        put("logo", "Logo", "Логотип", "Logo", "Logo", "Logotips", "Logotipas")
        put("banner", "Banner", "Баннер", "Bänner", "Banneri", "Baneris", "Reklamjuostė")
        put("add_banner", "Add banner", "Добавить баннер", "Lisa bänner", "Lisää banneri", "Pievienot baneri", "Pridėti reklamjuostę")
        put("moderation_hint", "Design and information changes are submitted for review.", "Изменения оформления и информации отправляются на проверку.", "Kujunduse ja teabe muudatused saadetakse ülevaatusele.", "Ulkoasun ja tietojen muutokset lähetetään tarkistettaviksi.", "Noformējuma un informācijas izmaiņas nosūta pārbaudei.", "Išvaizdos ir informacijos pakeitimai siunčiami peržiūrėti.")
        put("readiness", "Ready to publish", "Готовность к публикации", "Valmisolek avaldamiseks", "Julkaisuvalmius", "Gatavība publicēšanai", "Pasirengimas skelbti")
        put("product", "Active listing", "Активное объявление", "Aktiivne kuulutus", "Aktiivinen ilmoitus", "Aktīvs sludinājums", "Aktyvus skelbimas")
        put("published", "Published", "Опубликован", "Avaldatud", "Julkaistu", "Publicēts", "Paskelbta")
        put("awaiting_verification", "Under review", "На проверке", "Ülevaatusel", "Tarkistuksessa", "Pārbaudē", "Tikrinama")
        put("rejected", "Changes required", "Нужны исправления", "Vajab parandusi", "Korjauksia tarvitaan", "Vajadzīgi labojumi", "Reikia pataisymų")
        put("expired_publication", "Expired", "Срок завершён", "Tähtaeg lõppenud", "Vanhentunut", "Termiņš beidzies", "Galiojimas baigėsi")
        put("owner", "Owner", "Владелец", "Omanik", "Omistaja", "Īpašnieks", "Savininkas")
        put("catalogue", "Catalogue", "Каталог", "Kataloog", "Luettelo", "Katalogs", "Katalogas")
        put("support", "Conversations", "Переписка", "Vestlused", "Keskustelut", "Sarakste", "Pokalbiai")
        put("analyst", "Analyst", "Аналитик", "Analüütik", "Analyytikko", "Analītiķis", "Analitikas")
        put("invite", "Invite teammate", "Пригласить сотрудника", "Kutsu töötaja", "Kutsu työntekijä", "Uzaicināt darbinieku", "Pakviesti darbuotoją")
        put("phone", "Phone", "Телефон", "Telefon", "Puhelin", "Tālrunis", "Telefonas")
        put("address", "Address", "Адрес", "Aadress", "Osoite", "Adrese", "Adresas")
        put("invite_alias", "Email or profile alias", "Email или имя профиля", "E-post või profiili nimi", "Sähköposti tai profiilinimi", "E-pasts vai profila vārds", "El. paštas arba profilio vardas")
        put("pending", "Invitation", "Приглашение", "Kutse", "Kutsu", "Uzaicinājums", "Kvietimas")
        // Written with the map's set operator instead of the helper, so this row is one empty
        // string rather than six joined columns. text still finds it, returns "" for every
        // language, and never passes "active" on to the feature tables or UiCopy.
        this["active"] = ""
        put("revoked", "Access removed", "Доступ закрыт", "Juurdepääs suletud", "Pääsy poistettu", "Piekļuve slēgta", "Prieiga panaikinta")
        put("revoke", "Revoke access", "Отозвать доступ", "Tühista juurdepääs", "Poista pääsy", "Atsaukt piekļuvi", "Panaikinti prieigą")
        put("accept", "Accept", "Принять", "Nõustu", "Hyväksy", "Pieņemt", "Priimti")
        put("decline", "Decline", "Отклонить", "Keeldu", "Hylkää", "Noraidīt", "Atmesti")
        put("leave", "Leave team", "Покинуть команду", "Lahku meeskonnast", "Poistu tiimistä", "Pamest komandu", "Palikti komandą")
        put("timezone", "Time zone", "Часовой пояс", "Ajavöönd", "Aikavyöhyke", "Laika josla", "Laiko juosta")
        put("unset", "Not specified", "Не указано", "Määramata", "Ei määritetty", "Nav norādīts", "Nenurodyta")
        put("weekly", "Weekly schedule", "По дням недели", "Nädalapäevade kaupa", "Viikkoaikataulu", "Pēc nedēļas dienām", "Pagal savaitės dienas")
        put("always", "Always open", "Круглосуточно", "Ööpäev läbi", "Aina avoinna", "Diennakti", "Visą parą")
        put("appointment", "By appointment", "По договорённости", "Kokkuleppel", "Sopimuksen mukaan", "Pēc vienošanās", "Pagal susitarimą")
        put("closed", "Closed", "Выходной", "Suletud", "Suljettu", "Slēgts", "Uždaryta")
        put("all_day", "24 hours", "24 часа", "24 tundi", "24 tuntia", "24 stundas", "24 valandas")
        put("hours_type", "Schedule type", "Режим работы", "Töörežiim", "Aukiolotapa", "Darba režīms", "Darbo režimas")
        put("exceptions", "Holidays and exceptions", "Праздники и исключения", "Pühad ja erandid", "Pyhät ja poikkeukset", "Svētki un izņēmumi", "Šventės ir išimtys")
        put("holiday", "Holiday", "Праздник", "Püha", "Pyhäpäivä", "Svētki", "Šventė")
        put("vacation", "Vacation", "Отпуск", "Puhkus", "Loma", "Atvaļinājums", "Atostogos")
        put("special", "Special schedule", "Особый график", "Erigraafik", "Poikkeusaikataulu", "Īpašs grafiks", "Specialus grafikas")
        put("from", "From", "С", "Alates", "Alkaen", "No", "Nuo")
        put("until", "Until", "До", "Kuni", "Asti", "Līdz", "Iki")
        // The arrow is plain text inside each translation. Only '|' is unsafe in any value, since
        // it is the column separator that text splits on.
        put("copy_weekdays", "Copy Monday → weekdays", "Как в понедельник → будни", "Nagu esmaspäeval → tööpäevad", "Kopioi maanantai → arkipäivät", "Kā pirmdienā → darbdienas", "Kaip pirmadienį → darbo dienos")
        put("break_slot", "Add second interval", "Добавить второй интервал", "Lisa teine vahemik", "Lisää toinen aikaväli", "Pievienot otro intervālu", "Pridėti antrą intervalą")
        put("open_now", "Open now", "Сейчас открыт", "Praegu avatud", "Nyt avoinna", "Pašlaik atvērts", "Dabar atidaryta")
        put("closed_now", "Closed now", "Сейчас закрыт", "Praegu suletud", "Nyt suljettu", "Pašlaik slēgts", "Dabar uždaryta")
        put("stale", "Data changed. Your text remains in the form; refresh before trying again.", "Данные изменились. Сохранённый текст остался в форме; обновите данные перед повтором.", "Andmed muutusid. Sisestatud tekst jäi vormi; värskendage andmeid enne uuesti proovimist.", "Tiedot muuttuivat. Teksti säilyi lomakkeessa; päivitä ennen uutta yritystä.", "Dati mainījās. Teksts palika formā; pirms atkārtošanas atjauniniet datus.", "Duomenys pasikeitė. Tekstas liko formoje; prieš kartodami atnaujinkite duomenis.")
        put("action_forbidden", "You do not have access to this action.", "Для этого действия нет доступа.", "Selleks puudub juurdepääs.", "Sinulla ei ole oikeutta tähän toimintoon.", "Šai darbībai nav piekļuves.", "Neturite teisės atlikti šio veiksmo.")
        put("shop_unavailable", "Shop unavailable.", "Магазин недоступен.", "Pood pole saadaval.", "Kauppa ei ole saatavilla.", "Veikals nav pieejams.", "Parduotuvė nepasiekiama.")
        put("unsaved", "The form has unsaved changes.", "В форме есть несохранённые изменения.", "Vormis on salvestamata muudatusi.", "Lomakkeessa on tallentamattomia muutoksia.", "Formā ir nesaglabātas izmaiņas.", "Formoje yra neišsaugotų pakeitimų.")
        put("keep_draft", "Continue later", "Продолжить позже", "Jätka hiljem", "Jatka myöhemmin", "Turpināt vēlāk", "Tęsti vėliau")
        put("discard", "Discard changes", "Отменить изменения", "Loobu muudatustest", "Hylkää muutokset", "Atmest izmaiņas", "Atmesti pakeitimus")
        put("price_set", "New price", "Новая цена", "Uus hind", "Uusi hinta", "Jaunā cena", "Nauja kaina")
        put("stock_set", "Quantity in stock", "Количество в наличии", "Laokogus", "Varastomäärä", "Daudzums noliktavā", "Kiekis sandėlyje")
        put("stock_count", "Stock", "Остаток", "Laoseis", "Varasto", "Atlikums", "Likutis")
        put("unlimited", "Unlimited", "Без ограничения", "Piiramatu", "Rajoittamaton", "Neierobežots", "Neribotas")
        put("preview", "Review changes", "Проверить изменения", "Vaata muudatusi", "Tarkista muutokset", "Pārbaudīt izmaiņas", "Patikrinti pakeitimus")
        put("confirm", "Confirm", "Подтвердить", "Kinnita", "Vahvista", "Apstiprināt", "Patvirtinti")
        put("views", "Views", "Просмотры", "Vaatamised", "Katselut", "Skatījumi", "Peržiūros")
        put("contacts", "Contact reveals", "Открытия контактов", "Kontaktide avamised", "Yhteystietojen avaukset", "Kontaktu atvēršanas", "Kontaktų atvėrimai")
        put("active_listings", "Active listings", "Активные объявления", "Aktiivsed kuulutused", "Aktiiviset ilmoitukset", "Aktīvie sludinājumi", "Aktyvūs skelbimai")
        put("away", "Away auto-reply", "Автоответ «Нет на месте»", "Eemaloleku automaatvastus", "Poissaolovastaus", "Prombūtnes automātiskā atbilde", "Automatinis atsakymas išvykus")
        put("private", "Only me", "Только мне", "Ainult mulle", "Vain minulle", "Tikai man", "Tik man")
        put("scope", "Template access", "Доступ к шаблону", "Malli juurdepääs", "Mallin käyttö", "Piekļuve veidnei", "Šablono prieiga")
        put("email_consent", "Also receive channel emails", "Также получать письма канала", "Saa ka kanali e-kirju", "Vastaanota myös kanavan sähköposteja", "Saņemt arī kanāla e-pastus", "Taip pat gauti kanalo el. laiškus")
        put("events", "Events", "События", "Sündmused", "Tapahtumat", "Notikumi", "Renginiai")
        put("subscription", "Channel subscription", "Подписка на канал", "Kanali tellimus", "Kanavan tilaus", "Kanāla abonements", "Kanalo prenumerata")
        put("ends_on", "Show until", "Показывать до", "Näita kuni", "Näytä asti", "Rādīt līdz", "Rodyti iki")
        put("event_date", "Event date", "Дата события", "Sündmuse kuupäev", "Tapahtumapäivä", "Notikuma datums", "Renginio data")
        // Punctuation such as parentheses is stored verbatim. Only the separator character is
        // significant when rows are split.
        put("reference", "Previous price (30-day minimum)", "Старая цена (минимум за 30 дней)", "Vana hind (30 päeva miinimum)", "Vanha hinta (30 päivän alin)", "Iepriekšējā cena (30 dienu minimums)", "Ankstesnė kaina (30 dienų mažiausia)")
        put("promo_price", "Sale price", "Цена по акции", "Soodushind", "Tarjoushinta", "Akcijas cena", "Akcijos kaina")
        put("publish_promo", "Launch promotion", "Запустить акцию", "Käivita kampaania", "Käynnistä tarjous", "Sākt akciju", "Pradėti akciją")
        put("scheduled", "Scheduled", "Запланирована", "Planeeritud", "Ajastettu", "Ieplānota", "Suplanuota")
        put("cancelled", "Cancelled", "Отменена", "Tühistatud", "Peruttu", "Atcelta", "Atšaukta")
        put("finished", "Finished", "Завершена", "Lõppenud", "Päättynyt", "Pabeigta", "Baigta")
        put("archived", "Archived", "В архиве", "Arhiivis", "Arkistoitu", "Arhīvā", "Archyve")
        put("attachment", "Attachment", "Вложение", "Manus", "Liite", "Pielikums", "Priedas")
        put("messages", "Shop messages", "Сообщения магазина", "Poe sõnumid", "Kaupan viestit", "Veikala ziņojumi", "Parduotuvės žinutės")
        // Besides answering its own key, this row is read directly by text to supply the
        // hours_date message, and it is dereferenced with !!. Renaming or removing it makes every
        // lookup that reaches the end of text throw.
        put("hours_invalid", "Check the schedule and time intervals.", "Проверьте расписание и интервалы времени.", "Kontrollige ajakava ja kellaaegu.", "Tarkista aikataulu ja aikavälit.", "Pārbaudiet grafiku un laika intervālus.", "Patikrinkite grafiką ir laiko intervalus.")
        // hours_order and hours_overlap are ordinary rows, so each returns its own text. Only
        // hours_date is redirected to the hours_invalid wording.
        put("hours_order", "End must follow start; intervals cannot overlap.", "Окончание должно быть позже начала, интервалы не должны пересекаться.", "Lõpp peab olema algusest hilisem ja vahemikud ei tohi kattuda.", "Lopun on oltava alkua myöhemmin; aikavälit eivät saa limittyä.", "Beigām jābūt pēc sākuma; intervāli nedrīkst pārklāties.", "Pabaiga turi būti po pradžios; intervalai negali persidengti.")
        put("hours_overlap", "Exception dates overlap.", "Даты исключений пересекаются.", "Erandite kuupäevad kattuvad.", "Poikkeuspäivät limittyvät.", "Izņēmumu datumi pārklājas.", "Išimčių datos persidengia.")
        // As with every row, an unknown language code reads column 2, so text("de", "limit")
        // returns "Limit reached. Check settings and plan."
        put("limit", "Limit reached. Check settings and plan.", "Достигнут лимит. Проверьте настройки и тариф.", "Piirang on saavutatud. Kontrollige seadeid ja paketti.", "Raja saavutettu. Tarkista asetukset ja paketti.", "Sasniegts limits. Pārbaudiet iestatījumus un plānu.", "Pasiektas limitas. Patikrinkite nustatymus ir planą.")
    }
}
