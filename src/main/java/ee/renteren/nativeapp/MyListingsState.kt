/*
 * Immutable state for an own-listings screen: rows, string-keyed counts, filter, query, sort, grid
 * and paging, selection and status flags; the defaults describe an empty first page showing all.
 */
package ee.renteren.nativeapp

data class MyListingsState(
    val rows: List<OwnListing> = emptyList(), val counts: Map<String,Int> = emptyMap(), val total: Int = 0,
    val filter: String = "all", val query: String = "", val sort: String = "recent", val grid: Boolean = true, val page: Int = 0,
    val more: Boolean = false, val loading: Boolean = false, val busy: Boolean = false, val selected: Set<Int> = emptySet(),
    val selecting: Boolean = false, val error: String? = null, val message: String? = null, val notice: Boolean = false)
