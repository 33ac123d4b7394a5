/*
 * Contract for loading a category's facet fields and paged option lists for one field, where
 * malformed data may raise JSONException.
 */
package ee.renteren.nativeapp

import org.json.JSONException

interface CatalogFilterSource {
    @Throws(JSONException::class)
    suspend fun filters(language: String, category: Int, facets: String): List<FacetField>

    @Throws(JSONException::class)
    suspend fun options(
        language: String,
        category: Int,
        field: Int,
        facets: String,
        search: String,
        page: Int,
    ): FacetOptions
}
