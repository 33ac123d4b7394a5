/*
 * Bundles a search's filters into one immutable value; every field has a default, so callers pass
 * only the filters they set.
 */
package ee.renteren.shared

data class SearchQuery(
    val text: String = "",
    val category: Int = 0,
    val sort: String = "default",
    val priceFrom: String = "",
    val priceTo: String = "",
    val country: Int = 0,
    val facets: String = "{}",
    val city: Int = 0
)
