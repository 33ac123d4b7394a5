/*
 * Holds localized labels for catalog filters and seller profiles, keyed by string id, with each
 * row giving its text in six languages in a fixed order. text picks the entry at the language
 * code's position and uses the English entry for any code it does not recognise. Keys missing from
 * this table go to ParityCopy.textOrNull and then to BrowseCopy.text, so one call also resolves
 * labels held in those tables. contains answers for this table alone, not for the fallbacks.
 */
package ee.renteren.nativeapp

/**
 * Stateless singleton; the map is built once, when the object is first accessed, and is never
 * changed afterwards.
 */
object CatalogFeatureCopy {
    /**
     * Each list position must match the language order noted above text, because reordering or
     * dropping an entry in one row moves that row's translations to the wrong language or makes
     * get throw IndexOutOfBoundsException. Example: text("lv", "price") finds index 4 and returns
     * "Cena"; text("de", "price") finds no index, falls back to 2 and returns "Price"; text("en",
     * "missing_key") gets null here and is answered by ParityCopy, or by BrowseCopy if ParityCopy
     * also returns null.
     */
    private val rows: Map<String, List<String>> = mapOf(
        "show_listings" to listOf("Näita kuulutusi", "Показать объявления", "Show listings", "Näytä ilmoitukset", "Rādīt sludinājumus", "Rodyti skelbimus"),
        "selected_conditions" to listOf("Valitud filtrid", "Выбранные условия", "Selected filters", "Valitut suodattimet", "Izvēlētie filtri", "Pasirinkti filtrai"),
        "remove_condition" to listOf("Eemalda filter", "Убрать условие", "Remove filter", "Poista suodatin", "Noņemt filtru", "Pašalinti filtrą"),
        "where_search" to listOf("Kust otsida", "Где искать", "Where to search", "Mistä etsitään", "Kur meklēt", "Kur ieškoti"),
        "country_scope" to listOf("Otsing valitud riigis", "Поиск по выбранной стране", "Search within the selected country", "Haku valitusta maasta", "Meklēšana izvēlētajā valstī", "Paieška pasirinktoje šalyje"),
        "selected_region" to listOf("Valitud piirkond", "Выбранный регион", "Selected region", "Valittu alue", "Izvēlētais reģions", "Pasirinktas regionas"),
        "search_query" to listOf("Otsingusõnad", "Что ищем", "Search terms", "Hakusanat", "Meklēšanas vārdi", "Paieškos žodžiai"),
        "price" to listOf("Hind", "Цена", "Price", "Hinta", "Cena", "Kaina"),
        "range_from" to listOf("Alates", "От", "From", "Alkaen", "No", "Nuo"),
        "range_to" to listOf("Kuni", "До", "To", "Enintään", "Līdz", "Iki"),
        "sorting" to listOf("Järjestus", "Сортировка", "Sort by", "Järjestys", "Kārtošana", "Rikiavimas"),
        "default" to listOf("Vaikimisi", "По умолчанию", "Default", "Oletus", "Pēc noklusējuma", "Numatytasis"),
        "first_choose" to listOf("Vali esmalt", "Сначала выберите", "First choose", "Valitse ensin", "Vispirms izvēlieties", "Pirmiausia pasirinkite"),
        "seller" to listOf("Müüja", "Продавец", "Seller", "Myyjä", "Pārdevējs", "Pardavėjas"),
        "seller_profile" to listOf("Müüja profiil", "Профиль продавца", "Seller profile", "Myyjän profiili", "Pārdevēja profils", "Pardavėjo profilis"),
        "properties" to listOf("Omadused", "Характеристики", "Specifications", "Ominaisuudet", "Parametri", "Savybės"),
        "active" to listOf("Aktiivsed", "Активные", "Active", "Aktiiviset", "Aktīvie", "Aktyvūs"),
        "sold" to listOf("Lõpetatud", "Завершённые", "Completed", "Päättyneet", "Pabeigtie", "Baigti"),
        "reviews" to listOf("Arvustused", "Отзывы", "Reviews", "Arvostelut", "Atsauksmes", "Atsiliepimai"),
        "about" to listOf("Müüjast", "О продавце", "About seller", "Tietoja myyjästä", "Par pārdevēju", "Apie pardavėją"),
        "since" to listOf("Zeppikus alates", "На Renteren с", "On Renteren since", "Zeppikissä alkaen", "Renteren kopš", "Renteren nuo"),
        "verified" to listOf("Kinnitatud kasutaja", "Пользователь подтверждён", "Verified user", "Vahvistettu käyttäjä", "Apstiprināts lietotājs", "Patvirtintas naudotojas"),
        "no_reviews" to listOf("Arvustusi veel pole", "Отзывов пока нет", "No reviews yet", "Ei vielä arvosteluja", "Vēl nav atsauksmju", "Atsiliepimų dar nėra"),
        "choose" to listOf("Vali", "Выбрать", "Choose", "Valitse", "Izvēlēties", "Pasirinkti"),
        "any" to listOf("Kõik", "Любое", "Any", "Kaikki", "Jebkurš", "Bet kuris"),
        "choose_parent" to listOf("Vali esmalt eelmine väli", "Сначала выберите значение выше", "Select the parent field first", "Valitse ensin ylempi kenttä", "Vispirms izvēlieties augstāko lauku", "Pirmiausia pasirinkite aukštesnį lauką"),
        "category_hint" to listOf("Vali kategooria, et näha selle filtreid", "Выберите категорию для её фильтров", "Choose a category to see its filters", "Valitse kategoria nähdäksesi suodattimet", "Izvēlieties kategoriju, lai redzētu filtrus", "Pasirinkite kategoriją ir matysite filtrus"),
        "range_error" to listOf("Kontrolli vahemikku", "Проверьте диапазон", "Check the range", "Tarkista väli", "Pārbaudiet diapazonu", "Patikrinkite intervalą"),
        "selected" to listOf("Valitud", "Выбрано", "Selected", "Valittu", "Izvēlēts", "Pasirinkta"),
        "filter_error" to listOf("Filtreid ei saanud laadida", "Не удалось загрузить фильтры", "Could not load filters", "Suodattimia ei voitu ladata", "Neizdevās ielādēt filtrus", "Nepavyko įkelti filtrų"),
        "select_limit" to listOf("Kuni 20 valikut", "Не более 20 значений", "Up to 20 values", "Enintään 20 arvoa", "Līdz 20 vērtībām", "Iki 20 reikšmių"),
        "seller_search" to listOf("Otsi müüja kuulutusi", "Поиск у продавца", "Search seller listings", "Hae myyjän ilmoituksia", "Meklēt pārdevēja sludinājumus", "Ieškoti pardavėjo skelbimų"),
        "results" to listOf("Leitud", "Найдено", "Results", "Tuloksia", "Atrasts", "Rasta"),
        "seller_unavailable" to listOf("Profiil pole saadaval", "Профиль недоступен", "Profile unavailable", "Profiili ei ole saatavilla", "Profils nav pieejams", "Profilis nepasiekiamas"),
    )

    /**
     * True only for keys in this table, so a key that text can still resolve through ParityCopy or
     * BrowseCopy returns false here; the match is exact, case-sensitive string equality on the
     * map's keys.
     */
    fun contains(key: String) = key in rows

    // Rows are ordered et, ru, en, fi, lv, lt; unknown languages use English.
    fun text(language: String, key: String): String = rows[key]
        ?.get(listOf("et", "ru", "en", "fi", "lv", "lt").indexOf(language).takeIf { it >= 0 } ?: 2)
        ?: ParityCopy.textOrNull(language, key)
        ?: BrowseCopy.text(language, key)
}
