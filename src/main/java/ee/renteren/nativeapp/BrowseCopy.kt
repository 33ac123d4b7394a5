/*
 * Supplies localized browse and search UI strings, with each key mapping to one translation per
 * supported language. A lookup picks the entry whose position matches the language's index in
 * UiCopy.languages. Keys absent here fall through to UiCopy.text, so this table adds to or
 * overrides the shared copy for the browse screens.
 */
package ee.renteren.nativeapp

object BrowseCopy {
    /**
     * Each list holds six translations whose positions must follow the key order of
     * UiCopy.languages, since text selects by index. Reordering either side swaps translations
     * without any error being raised.
     */
    private val copy: Map<String, List<String>> = mapOf(
        "search_recent_tab" to listOf("Hiljutised", "Недавние", "Recent", "Viimeisimmät", "Nesenie", "Naujausios"),
        "search_saved_tab" to listOf("Salvestatud", "Сохранённые", "Saved", "Tallennetut", "Saglabātie", "Išsaugotos"),
        "recent_searches" to listOf("Hiljutised otsingud", "Недавние поиски", "Recent searches", "Viimeisimmät haut", "Nesenie meklējumi", "Naujausios paieškos"),
        "saved_searches" to listOf("Salvestatud otsingud", "Сохранённые поиски", "Saved searches", "Tallennetut haut", "Saglabātie meklējumi", "Išsaugotos paieškos"),
        "local_searches" to listOf("Salvestatud selles seadmes", "Сохранено на этом устройстве", "Saved on this device", "Tallennettu tälle laitteelle", "Saglabāts šajā ierīcē", "Išsaugota šiame įrenginyje"),
        "save_search" to listOf("Salvesta otsing", "Сохранить поиск", "Save search", "Tallenna haku", "Saglabāt meklējumu", "Išsaugoti paiešką"),
        "search_saved" to listOf("Otsing salvestatud", "Поиск сохранён", "Search saved", "Haku tallennettu", "Meklējums saglabāts", "Paieška išsaugota"),
        "clear_history" to listOf("Tühjenda ajalugu", "Очистить историю", "Clear history", "Tyhjennä historia", "Notīrīt vēsturi", "Išvalyti istoriją"),
        "clear_history_question" to listOf("Kas eemaldada hiljutised otsingud?", "Удалить недавние поиски?", "Remove recent searches?", "Poistetaanko viimeisimmät haut?", "Vai dzēst nesenos meklējumus?", "Pašalinti naujausias paieškas?"),
        "remove_search" to listOf("Eemalda otsing", "Удалить поиск", "Remove search", "Poista haku", "Noņemt meklējumu", "Pašalinti paiešką"),
        "cancel" to listOf("Tühista", "Отмена", "Cancel", "Peruuta", "Atcelt", "Atšaukti"),
        "all_categories" to listOf("Kõik kategooriad", "Все категории", "All categories", "Kaikki kategoriat", "Visas kategorijas", "Visos kategorijos"),
        "category_search" to listOf("Otsi kategooriat", "Найти категорию", "Find category", "Etsi kategoria", "Meklēt kategoriju", "Rasti kategoriją"),
        "in_category" to listOf("Selles kategoorias", "В этой категории", "In this category", "Tässä kategoriassa", "Šajā kategorijā", "Šioje kategorijoje"),
        "search_empty" to listOf("Sinu otsingud ilmuvad siia", "Здесь появятся ваши поиски", "Your searches will appear here", "Hakusi näkyvät tässä", "Šeit parādīsies jūsu meklējumi", "Čia bus rodomos jūsų paieškos"),
        "saved_empty" to listOf("Salvesta otsing, et selle juurde naasta", "Сохраните поиск, чтобы быстро вернуться к нему", "Save a search to return to it quickly", "Tallenna haku palataksesi siihen nopeasti", "Saglabājiet meklējumu, lai ātri atgrieztos", "Išsaugokite paiešką, kad greitai prie jos grįžtumėte"),
        "grid_view" to listOf("Ruudustik", "Плитка", "Grid", "Ruudukko", "Režģis", "Tinklelis"),
        "list_view" to listOf("Nimekiri", "Список", "List", "Lista", "Saraksts", "Sąrašas"),
        "refresh" to listOf("Värskenda", "Обновить", "Refresh", "Päivitä", "Atjaunot", "Atnaujinti"),
        "share" to listOf("Jaga", "Поделиться", "Share", "Jaa", "Dalīties", "Bendrinti"),
        "close" to listOf("Sulge", "Закрыть", "Close", "Sulje", "Aizvērt", "Uždaryti"),
        "zoom_photo" to listOf("Ava foto", "Открыть фото", "Open photo", "Avaa kuva", "Atvērt foto", "Atidaryti nuotrauką"),
        "empty_hint" to listOf("Muuda päringut või eemalda mõni filter", "Измените запрос или уберите часть фильтров", "Change your search or remove a filter", "Muuta hakua tai poista suodatin", "Mainiet meklējumu vai noņemiet filtru", "Pakeiskite paiešką arba pašalinkite filtrą"),
        "search_results" to listOf("Otsingutulemused", "Результаты поиска", "Search results", "Hakutulokset", "Meklēšanas rezultāti", "Paieškos rezultatai"),
    )

    /**
     * Lets callers check whether a key is answered by this table rather than by the UiCopy
     * fallback.
     */
    fun contains(key: String): Boolean =
        copy.containsKey(key)

    /**
     * Returns the browse-specific translation when this table has the key, and otherwise the
     * shared UiCopy one.
     */
    fun text(language: String, key: String): String {
        // A language missing from UiCopy.languages gives indexOf -1, which is coerced to 0. For
        // example, text("xx", "share") then returns the first column, "Jaga".
        val localized = copy[key]?.get(UiCopy.languages.keys.indexOf(language).coerceAtLeast(0))
        // A null here means copy has no entry for the key, so resolution passes to UiCopy.text
        // with the same language and key.
        return localized ?: UiCopy.text(language, key)
    }
}
