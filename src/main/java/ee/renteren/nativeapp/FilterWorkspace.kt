/*
 * Helpers for a search filter screen: walk a category's parent chain, count active filters, and
 * strip facet entries that have no ids.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.Category
import ee.renteren.shared.SearchQuery

internal fun filterCategoryPath(categories: List<Category>, selected: Int): List<Category> {
    val byId = categories.associateBy(Category::id)
    val path = mutableListOf<Category>()
    val seen = mutableSetOf<Int>()
    var current = selected
    // seen.add stops on a parentId cycle, and an unknown id ends the walk; reversing the path puts
    // the root first.
    while (current > 0 && seen.add(current)) {
        val category = byId[current] ?: break
        path.add(category)
        current = category.parentId
    }
    return path.asReversed()
}

internal fun selectedFilterCount(query: SearchQuery): Int = listOf(
    query.category != 0,
    query.country != 0,
    query.text.isNotBlank(),
    query.priceFrom.isNotBlank() || query.priceTo.isNotBlank(),
    query.sort != "default",
).count { it } + FacetValues.decode(FacetValues.canonical(query.facets)).count()

internal fun filterChoiceContext(raw: String): String = FacetValues.encode(
    FacetValues.decode(raw).filterValues { it.ids.isNotEmpty() },
)
