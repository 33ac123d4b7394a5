package ee.renteren.shared

data class CatalogPage(
    val items: List<Listing>,
    val hasMore: Boolean,
    /** Total count, when known. */
    val total: Int? = null,
    /** Corrected query, empty when none. */
    val correction: String = "",
)
