/*
 * Returns the user-interface wording for a listings-management screen in six languages, given a
 * language code and a text key. The text method first maps a few keys onto the entry whose wording
 * they share. It then looks up the resolved key in labels and picks one string by the language's
 * position in a fixed list of codes. Keys that labels lacks go to EditorCopy.text instead. Nothing
 * changes after setup: labels is built once and only read, so calls do not depend on each other
 * and need no particular order.
 */
package ee.renteren.nativeapp

/**
 * As a Kotlin object this is a single shared instance, and labels is filled during its
 * initialization. Although labels is declared below text, it is already set by the time any caller
 * reaches text, because text can only run once the object is fully initialized.
 */
object MyListingsCopy {
    /**
     * The result is built in three steps. First the key may be replaced by an alias. Then the
     * alias picks a six-entry list from labels, and the language code picks one string from that
     * list. If the alias has no entry, the untouched original key and language go to
     * EditorCopy.text. For example, text("ru", "pause") aliases to "unpublish", finds "ru" at
     * index 1 and returns "Снять с публикации". text("lv", "details") resolves to "statistics" at
     * index 4 and returns "Statistika". A key found in neither the alias table nor labels is never
     * answered here; whatever EditorCopy.text returns is passed straight back.
     */
    fun text(language: String, key: String): String {
        // Some keys reuse the wording of another entry
        val alias = when (key) {
            "sold" -> "sold"
            "view" -> "open"
            "pause" -> "unpublish"
            "pauseQuestion" -> "unpublishQuestion"
            "pauseNote" -> "unpublishNote"
            "details" -> "statistics"
            else -> key
        }
        // The code list's order must match the column order of every labels entry. The lookup is
        // an exact, case-sensitive match, so "EN", "en-GB" or an empty string give indexOf -1.
        // That value fails takeIf, and the elvis operator falls back to index 2, which is English.
        // For example, text("de", "title") returns "My listings". Every entry shown holds exactly
        // six strings, so indexes 0 to 5 are always in range. If an entry had fewer strings, the
        // later languages would throw IndexOutOfBoundsException instead of falling back. The list
        // is created again on each call; it is only read, never stored.
        return labels[alias]?.let { values ->
            values[listOf("et", "ru", "en", "fi", "lv", "lt").indexOf(language).takeIf { it >= 0 } ?: 2]
        } ?: EditorCopy.text(language, key)
    }

    /**
     * Each key maps to six strings in the fixed order et, ru, en, fi, lv, lt, the same order as
     * the code list in text. To add a language, append its code to that list and add a string at
     * the same position in every entry here. Entries are matched by exact key, and text looks them
     * up only after aliasing. mapOf keeps the last pair when a key repeats, so a duplicated key
     * would silently replace the earlier wording. Some strings are the same in several languages,
     * such as "Statistika" for et, lv and lt; each language still needs its own position. The "of"
     * entry uses "/" for et and fi and a word elsewhere.
     */
    private val labels = mapOf(
        "title" to listOf("Minu kuulutused", "Мои объявления", "My listings", "Omat ilmoitukset", "Mani sludinājumi", "Mano skelbimai"),
        "intro" to listOf("Halda kuulutusi ja jälgi huviliste aktiivsust.", "Управляйте публикациями и следите за откликами.", "Manage your listings and follow buyer interest.", "Hallitse julkaisuja ja seuraa vastauksia.", "Pārvaldiet publikācijas un pārraugiet atbildes.", "Tvarkykite publikacijas ir stebėkite atsakymus."),
        "home" to listOf("Avaleht", "Главная", "Home", "Etusivu", "Sākums", "Pradžia"),
        "profile" to listOf("Minu konto", "Личный кабинет", "My account", "Henkilökohtainen tili", "Personīgais kabinets", "Asmeninis kabinetas"),
        "add" to listOf("Lisa kuulutus", "Добавить объявление", "Add listing", "Lisää ilmoitus", "Pievienot sludinājumu", "Pridėti skelbimą"),
        "all" to listOf("Kõik kuulutused", "Все объявления", "All listings", "Kaikki ilmoitukset", "Visi sludinājumi", "Visi skelbimai"),
        "active" to listOf("Aktiivsed", "Активные", "Active", "Aktiiviset", "Aktīvie", "Aktyvūs"),
        "sold" to listOf("Müüdud", "Проданные", "Sold", "Myydyt", "Pārdotie", "Parduoti"),
        "moderation" to listOf("Kontrollimisel", "На модерации", "Under review", "Moderoitavana", "Gaida moderāciju", "Moderuojama"),
        "waiting_payment" to listOf("Ootavad makset", "Ждут оплату", "Awaiting payment", "Odottaa maksua", "Gaida apmaksu", "Laukia apmokėjimo"),
        "archive" to listOf("Arhiivis", "В архиве", "Archived", "Arkistossa", "Arhīvā", "Archyve"),
        "status" to listOf("Kuulutuse staatus", "Статус объявления", "Listing status", "Ilmoituksen tila", "Sludinājuma statuss", "Skelbimo būsena"),
        "search" to listOf("Kuulutuse nimi või number", "Название или номер объявления", "Listing title or number", "Ilmoituksen nimi tai numero", "Sludinājuma nosaukums vai numurs", "Skelbimo pavadinimas arba numeris"),
        "find" to listOf("Otsi", "Найти", "Search", "Etsi", "Atrast", "Rasti"),
        "sort" to listOf("Järjestus", "Сортировка", "Sort by", "Lajittelu", "Šķirošana", "Rūšiavimas"),
        "recent" to listOf("Uuemad enne", "Сначала новые", "Newest first", "Uusimmat ensin", "Jaunākie vispirms", "Naujausi pirmiausia"),
        "cheap" to listOf("Odavamad enne", "Сначала дешевле", "Lowest price first", "Halvimmat ensin", "Lētākie vispirms", "Pigiausi pirmiausia"),
        "expensive" to listOf("Kallimad enne", "Сначала дороже", "Highest price first", "Kalleimmat ensin", "Dārgākie vispirms", "Brangiausi pirmiausia"),
        "viewsSort" to listOf("Rohkem vaatamisi", "Больше просмотров", "Most viewed", "Eniten katselukertoja", "Visvairāk skatījumu", "Daugiausia peržiūrų"),
        "list" to listOf("Nimekiri", "Список", "List", "Lista", "Saraksts", "Sąrašas"),
        "grid" to listOf("Ruudustik", "Плитка", "Grid", "Ruudukko", "Režģis", "Tinklelis"),
        "view" to listOf("Kuulutuste vaade", "Вид объявлений", "Listing view", "Ilmoitusten näkymä", "Sludinājumu skats", "Skelbimų rodinys"),
        "shown" to listOf("Kuvatud", "Показано", "Showing", "Näytetään", "Parādīts", "Parodyta"),
        "of" to listOf("/", "из", "of", "/", "no", "iš"),
        "views" to listOf("Vaatamised", "Просмотры", "Views", "Katselukerrat", "Skatījumi", "Peržiūros"),
        "contacts" to listOf("Kontaktide vaatamised", "Посмотрели контакты", "Contact views", "Yhteystietojen katselukerrat", "Kontaktu skatījumi", "Kontaktų peržiūros"),
        "favorites" to listOf("Lemmikutes", "В избранном", "Favorites", "Suosikeissa", "Izlasē", "Mėgstamiausiuose"),
        "statistics" to listOf("Statistika", "Статистика", "Statistics", "Tilastot", "Statistika", "Statistika"),
        "messages" to listOf("Uusi sõnumeid", "Новых сообщений", "New messages", "Uusia viestejä", "Jaunas ziņas", "Nauji pranešimai"),
        "noMessages" to listOf("Uusi sõnumeid pole", "Новых сообщений нет", "No new messages", "Ei uusia viestejä", "Nav jaunu ziņojumu", "Naujų pranešimų nėra"),
        "openMessages" to listOf("Ava sõnumid", "Открыть сообщения", "Open messages", "Avaa viestit", "Atveriet ziņas", "Atidaryti pranešimus"),
        "number" to listOf("Kuulutus nr", "Объявление №", "Listing no.", "Ilmoitus nro", "Sludinājums Nr.", "Skelbimas Nr."),
        "edit" to listOf("Muuda", "Редактировать", "Edit", "Muokkaa", "Rediģēt", "Redaguoti"),
        "promote" to listOf("Tõsta esile", "Продвинуть", "Promote", "Mainosta", "Izcelt", "Reklamuoti"),
        "publish" to listOf("Avalda", "Опубликовать", "Publish", "Julkaise", "Publicēt", "Paskelbti"),
        "complete" to listOf("Lõpeta avaldamine", "Завершить размещение", "Complete listing", "Lopeta ilmoitus", "Beigt sludinājuma publicēšanu", "Baigti skelbimo publikavimą"),
        "open" to listOf("Ava kuulutus", "Открыть объявление", "Open listing", "Avaa ilmoitus", "Atvērt sludinājumu", "Atidaryti skelbimą"),
        "actions" to listOf("Kuulutuse toimingud", "Действия с объявлением", "Listing actions", "Ilmoituksen toiminnot", "Darbības ar sludinājumu", "Skelbimo veiksmai"),
        "markSold" to listOf("Märgi müüduks", "Отметить проданным", "Mark as sold", "Merkitse myydyksi", "Atzīmēt kā pārdotu", "Pažymėti kaip parduotą"),
        "unpublish" to listOf("Peata avaldamine", "Снять с публикации", "Unpublish", "Poista julkaisusta", "Noņemt no publikācijas", "Nuimti nuo publikavimo"),
        "delete" to listOf("Kustuta", "Удалить", "Delete", "Poista", "Dzēst", "Ištrinti"),
        "select" to listOf("Vali kuulutus", "Выбрать объявление", "Select listing", "Valitse ilmoitus", "Izvēlēties sludinājumu", "Pasirinkti skelbimą"),
        "selected" to listOf("Valitud", "Выбрано", "Selected", "Valittu", "Izvēlēts", "Pasirinkta"),
        "publishSelected" to listOf("Avalda valitud", "Опубликовать выбранные", "Publish selected", "Julkaise valittu", "Publicēt atlasīto", "Paskelbti pasirinktą"),
        "selectPage" to listOf("Vali sellel lehel", "Выбрать на странице", "Select this page", "Valitse sivulla", "Izvēlieties lapā", "Pasirinkite puslapyje"),
        "clearSelection" to listOf("Tühista valik", "Снять выбор", "Clear selection", "Poista valinta", "Noņemiet atlasi", "Panaikinkite pasirinkimą"),
        "empty" to listOf("Siin pole veel kuulutusi", "Здесь пока нет объявлений", "No listings here yet", "Täällä ei ole vielä ilmoituksia", "Šeit vēl nav sludinājumu", "Čia dar nėra skelbimų"),
        "emptyStatus" to listOf("Selle staatusega kuulutused ilmuvad siia.", "Объявления с этим статусом появятся здесь.", "Listings with this status will appear here.", "Tässä tilassa olevat ilmoitukset näkyvät täällä.", "Šeit tiks parādīti sludinājumi ar šo statusu.", "Čia bus rodomi skelbimai su šia būsena."),
        "emptyAll" to listOf("Müümise alustamiseks lisa esimene kuulutus.", "Разместите первое объявление, чтобы начать продавать.", "Create your first listing to start selling.", "Laita ensimmäinen ilmoituksesi aloittaaksesi myynnin.", "Ievietojiet savu pirmo sludinājumu, lai sāktu pārdošanu.", "Įdėkite savo pirmąjį skelbimą, kad pradėtumėte parduoti."),
        "noMatch" to listOf("Tulemusi ei leitud", "Ничего не найдено", "No results found", "Ei tuloksia", "Nekas nav atrasts", "Nieko nerasta"),
        "try" to listOf("Proovi teist kuulutuse nime või numbrit.", "Попробуйте другое название или номер объявления.", "Try a different listing title or number.", "Kokeile toista ilmoituksen nimeä tai numeroa.", "Izmēģiniet citu sludinājuma nosaukumu vai numuru.", "Išbandykite kitą skelbimo pavadinimą arba numerį."),
        "reset" to listOf("Tühjenda otsing", "Сбросить поиск", "Clear search", "Nollaa haku", "Atiestatīt meklēšanu", "Iš naujo nustatyti paiešką"),
        "showAll" to listOf("Näita kõiki", "Показать все", "Show all", "Näytä kaikki", "Rādīt visu", "Rodyti viską"),
        "previous" to listOf("Tagasi", "Назад", "Previous", "Takaisin", "Atpakaļ", "Atgal"),
        "next" to listOf("Edasi", "Далее", "Next", "Seuraavaksi", "Tālāk", "Kitas"),
        "pages" to listOf("Kuulutuste lehed", "Страницы объявлений", "Listing pages", "Ilmoitussivut", "Paziņojumu lapas", "Skelbimų puslapiai"),
        "cancel" to listOf("Tühista", "Отмена", "Cancel", "Peruuta", "Atcelt", "Atšaukti"),
        "confirm" to listOf("Kinnita", "Подтвердить", "Confirm", "Vahvista", "Apstiprināt", "Patvirtinti"),
        "soldQuestion" to listOf("Kas märkida kuulutus müüduks?", "Отметить объявление проданным?", "Mark this listing as sold?", "Merkitäänkö ilmoitus myydyksi?", "Vai atzīmēt ierakstu kā pārdotu?", "Pažymėti įrašą kaip parduotą?"),
        "soldNote" to listOf("Kuulutus liigub jaotisesse „Müüdud“.", "Объявление перейдёт в раздел «Проданные».", "The listing will move to Sold.", "Ilmoitus siirtyy \"Myyty\"-osioon.", "Sludinājums tiks pārvietots uz sadaļu \"Pārdots\".", "Skelbimas bus perkeltas į skyrių „Parduota“."),
        "unpublishQuestion" to listOf("Kas peatada kuulutuse avaldamine?", "Снять объявление с публикации?", "Unpublish this listing?", "Poistetaanko ilmoitus julkaisusta?", "Vai noņemt sludinājumu no publicēšanas?", "Pašalinti skelbimą iš publikacijos?"),
        "unpublishNote" to listOf("Kuulutus liigub arhiivi. Vajadusel saad selle uuesti avaldada.", "Оно перейдёт в архив. При необходимости его можно опубликовать снова.", "It will move to the archive. You can publish it again later.", "Se menee arkistoon. Tarvittaessa se voidaan julkaista uudelleen.", "Tas nonāks arhīvā. Vajadzības gadījumā to var publicēt atkārtoti.", "Jis pateks į archyvą. Jei reikia, jį galima paskelbti dar kartą."),
        "publishQuestion" to listOf("Kas avaldada kuulutused?", "Опубликовать объявления?", "Publish these listings?", "Laita ilmoituksia?", "Publicēt sludinājumus?", "Skelbti skelbimus?"),
        "publishNote" to listOf("Valitud kuulutused ilmuvad taas kataloogi.", "Выбранные объявления снова появятся в каталоге.", "The selected listings will appear in the catalog again.", "Valitut ilmoitukset näkyvät uudelleen luettelossa.", "Atlasītie sludinājumi atkal parādīsies katalogā.", "Pasirinkti skelbimai vėl pasirodys kataloge."),
        "deleteQuestion" to listOf("Kas kustutada kuulutus?", "Удалить объявление?", "Delete this listing?", "Poistetaanko ilmoitus?", "Vai dzēst sludinājumu?", "Ištrinti skelbimą?"),
        "deleteNote" to listOf("Kuulutus kustutatakse. Sellest jaotisest ei saa seda taastada.", "Объявление будет удалено. Восстановить его из этого раздела нельзя.", "The listing will be deleted. It cannot be restored from this section.", "Ilmoitus poistetaan. Sitä ei voi palauttaa tästä osiosta.", "Sludinājums tiks dzēsts. To nevar atjaunot no šī nodalījuma.", "Skelbimas bus ištrintas. Jo negalima atkurti iš šio skaidinio."),
        "error" to listOf("Toiming ebaõnnestus. Värskenda lehte ja proovi uuesti.", "Не удалось выполнить действие. Обновите страницу и попробуйте ещё раз.", "The action failed. Refresh the page and try again.", "Toimi epäonnistui. Päivitä sivu ja yritä uudelleen.", "Darbība neizdevās. Atsvaidziniet lapu un mēģiniet vēlreiz.", "Veiksmas nepavyko. Atnaujinkite puslapį ir bandykite dar kartą."),
        "working" to listOf("Töötleme…", "Выполняем…", "Working…", "Käsitellään…", "Apstrādājam…", "Vykdoma…"),
        "blocked" to listOf("Kuulutus on blokeeritud", "Объявление заблокировано", "Listing blocked", "Ilmoitus estetty", "Sludinājums bloķēts", "Skelbimas užblokuotas"),
        "noPhoto" to listOf("Foto puudub", "Без фотографии", "No photo", "Ei valokuvaa", "Nav fotoattēla", "Nėra nuotraukos")
    )
}
