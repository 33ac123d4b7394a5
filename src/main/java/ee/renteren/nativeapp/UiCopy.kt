/*
 * Turns a language code and a text key into a display string for six languages. `languages` is an
 * insertion-ordered map from language code to that language's own name. Its key order is also the
 * index into each list in `copy`. `text` looks up the key first, then finds the language's
 * position. The object keeps only fixed, read-only data, so calls need no setup and can come in
 * any order. Missing keys come back as the key itself, and unknown language codes resolve to the
 * first language.
 */
package ee.renteren.nativeapp

/**
 * A singleton whose maps are built once on first access and never changed, so every caller sees
 * the same lookup tables.
 */
object UiCopy {
    /**
     * `linkedMapOf` keeps insertion order, and `text` depends on that order: "et" is index 0, "ru"
     * 1, "en" 2, "fi" 3, "lv" 4 and "lt" 5. Reordering these entries or inserting one in the
     * middle moves every translation to another language. Adding a language means appending it
     * here and adding one string at the same position in every list of `copy`.
     */
    val languages = linkedMapOf(
        "et" to "Eesti",
        "ru" to "Русский",
        "en" to "English",
        "fi" to "Suomi",
        "lv" to "Latviešu",
        "lt" to "Lietuvių"
    )

    // Each list holds one string per language, in the order of [languages].
    private val copy = mapOf(
        "back" to listOf("Tagasi", "Назад", "Back", "Takaisin", "Atpakaļ", "Atgal"),
        "retry" to listOf("Proovi uuesti", "Повторить", "Retry", "Yritä uudelleen", "Mēģināt vēlreiz", "Bandyti dar kartą"),
        "error" to listOf("Laadimine ebaõnnestus. Kontrolli ühendust.", "Не удалось загрузить. Проверьте соединение.", "Could not load. Check your connection.", "Lataus epäonnistui. Tarkista yhteys.", "Neizdevās ielādēt. Pārbaudi savienojumu.", "Nepavyko įkelti. Patikrinkite ryšį."),
        "empty" to listOf("Kuulutusi ei leitud", "Объявления не найдены", "No listings found", "Ilmoituksia ei löytynyt", "Sludinājumi nav atrasti", "Skelbimų nerasta"),
        "more" to listOf("Näita veel", "Показать ещё", "Load more", "Näytä lisää", "Rādīt vairāk", "Rodyti daugiau"),
        "description" to listOf("Kirjeldus", "Описание", "Description", "Kuvaus", "Apraksts", "Aprašymas"),
        "unavailable" to listOf("Kuulutus pole enam saadaval", "Объявление больше недоступно", "Listing is no longer available", "Ilmoitus ei ole enää saatavilla", "Sludinājums vairs nav pieejams", "Skelbimas nebepasiekiamas"),
        "language" to listOf("Keel", "Язык", "Language", "Kieli", "Valoda", "Kalba"),
        "photo" to listOf("Foto", "Фото", "Photo", "Kuva", "Foto", "Nuotrauka"),
        "price_error" to listOf("Kontrolli hinnavahemikku", "Проверьте диапазон цены", "Check the price range", "Tarkista hintaväli", "Pārbaudi cenu diapazonu", "Patikrinkite kainų intervalą"),
        "result_count" to listOf("Leitud: {n}", "Найдено: {n}", "Found: {n}", "Löytyi: {n}", "Atrasti: {n}", "Rasta: {n}"),
        "correction" to listOf("Otsime ka: {q}", "Также ищем: {q}", "Also searching for: {q}", "Haemme myös: {q}", "Meklējam arī: {q}", "Taip pat ieškome: {q}"),
        "search_end" to listOf("Kõik tulemused on kuvatud", "Все результаты показаны", "All results shown", "Kaikki tulokset näytetty", "Visi rezultāti parādīti", "Visi rezultatai parodyti"),
        "region_settings" to listOf("Riik ja keel", "Страна и язык", "Country and language", "Maa ja kieli", "Valsts un valoda", "Šalis ir kalba"),
        "browse_all" to listOf("Kõik", "Все", "All", "Kaikki", "Visas", "Visos"),
        "region_done" to listOf("Valmis", "Готово", "Done", "Valmis", "Gatavs", "Atlikta"),
        "pending_messages" to listOf("Vestlused pole selles testversioonis veel saadaval.", "Переписка пока недоступна в этой тестовой версии.", "Messaging is not available in this test version yet.", "Viestit eivät ole vielä käytettävissä tässä testiversiossa.", "Sarakste šajā testa versijā vēl nav pieejama.", "Susirašinėjimas šioje bandomojoje versijoje dar nepasiekiamas."),
        "pending_listing_actions" to listOf("Ostmine ja müüjaga ühenduse võtmine pole selles testversioonis veel saadaval.", "Покупки и связь с продавцом пока недоступны в этой тестовой версии.", "Purchases and contacting the seller are not available in this test version yet.", "Ostaminen ja yhteydenotto myyjään eivät ole vielä käytettävissä tässä testiversiossa.", "Pirkumi un saziņa ar pārdevēju šajā testa versijā vēl nav pieejami.", "Pirkimai ir susisiekimas su pardavėju šioje bandomojoje versijoje dar nepasiekiami."),
        "pending_contacts" to listOf("E-posti, telefoni ja aadressi muutmine lisandub hiljem.", "Изменение email, телефона и адреса добавим на следующем этапе.", "Editing email, phone and address will be added in a later update.", "Sähköpostin, puhelimen ja osoitteen muokkaus lisätään myöhemmin.", "E-pasta, tālruņa un adreses maiņa tiks pievienota vēlāk.", "El. pašto, telefono ir adreso keitimas bus pridėtas vėliau."),
        "nav_catalog" to listOf("Otsing", "Поиск", "Search", "Haku", "Meklēt", "Paieška"),
        "nav_favorites" to listOf("Lemmikud", "Избранное", "Favorites", "Suosikit", "Izlase", "Mėgstami"),
        "nav_ads" to listOf("Kuulutused", "Объявления", "Listings", "Ilmoitukset", "Sludinājumi", "Skelbimai"),
        "nav_messages" to listOf("Sõnumid", "Сообщения", "Messages", "Viestit", "Ziņas", "Žinutės"),
        "nav_profile" to listOf("Profiil", "Профиль", "Profile", "Profiili", "Profils", "Profilis"),
        "country" to listOf("Riik", "Страна", "Country", "Maa", "Valsts", "Šalis"),
        "all_countries" to listOf("Kõik riigid", "Все страны", "All countries", "Kaikki maat", "Visas valstis", "Visos šalys"),
        "search_country" to listOf("Otsi riiki", "Найти страну", "Find country", "Etsi maa", "Meklēt valsti", "Rasti šalį"),
        "offer" to listOf("Pakkumine", "Предложение", "Offer", "Tarjous", "Piedāvājums", "Pasiūlymas"),
        "search" to listOf("Otsi kuulutusi", "Поиск объявлений", "Search listings", "Hae ilmoituksia", "Meklēt sludinājumus", "Ieškoti skelbimų"),
        "all" to listOf("Kõik kuulutused", "Все объявления", "All listings", "Kaikki ilmoitukset", "Visi sludinājumi", "Visi skelbimai"),
        "filters" to listOf("Filtrid", "Фильтры", "Filters", "Suodattimet", "Filtri", "Filtrai"),
        "sort" to listOf("Järjesta", "Сортировка", "Sort", "Järjestä", "Kārtot", "Rikiuoti"),
        "newest" to listOf("Uuemad enne", "Сначала новые", "Newest first", "Uusimmat ensin", "Jaunākie vispirms", "Naujausi pirmiausia"),
        "price_asc" to listOf("Odavamad enne", "Сначала дешевле", "Lowest price", "Halvimmat ensin", "Lētākie vispirms", "Pigiausi pirmiausia"),
        "price_desc" to listOf("Kallimad enne", "Сначала дороже", "Highest price", "Kalleimmat ensin", "Dārgākie vispirms", "Brangiausi pirmiausia"),
        "from" to listOf("Hind alates", "Цена от", "Price from", "Hinta alkaen", "Cena no", "Kaina nuo"),
        "to" to listOf("Hind kuni", "Цена до", "Price to", "Hinta enintään", "Cena līdz", "Kaina iki"),
        "apply" to listOf("Näita kuulutusi", "Показать объявления", "Show listings", "Näytä ilmoitukset", "Rādīt sludinājumus", "Rodyti skelbimus"),
        "reset" to listOf("Tühjenda", "Сбросить", "Reset", "Tyhjennä", "Notīrīt", "Išvalyti"),
        "category" to listOf("Kategooria", "Категория", "Category", "Kategoria", "Kategorija", "Kategorija"),
    )

    /**
     * Example: `text("lv", "back")` finds "lv" at index 4 and returns "Atpakaļ". `text("de",
     * "back")` gets -1 from `indexOf`, which is raised to 0, giving "Tagasi". `text("fi", "nope")`
     * returns "nope". Language matching is exact and case-sensitive, so "EN" also falls back to
     * index 0. Strings that contain `{n}` or `{q}` are returned with those markers unchanged.
     */
    fun text(language: String, key: String): String {
        // The key is checked before the language, so an unknown key returns the key string
        // whatever language was asked for. A missing entry then shows up on screen as its raw key
        // instead of failing.
        val values = copy[key] ?: return key
        // Unknown languages fall back to the first one.
        val idx = languages.keys.indexOf(language).coerceAtLeast(0)
        // This indexes the list directly, so every list must have at least as many entries as
        // `languages` has keys. A shorter list would throw `IndexOutOfBoundsException` for the
        // later languages instead of falling back.
        return values[idx]
    }
}
