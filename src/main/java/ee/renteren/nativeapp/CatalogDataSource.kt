/*
 * Suspending catalog reads, each taking the language the results are wanted in.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.CatalogPage
import ee.renteren.shared.Category
import ee.renteren.shared.Listing
import ee.renteren.shared.SearchQuery

interface CatalogDataSource {
    suspend fun categories(language: String): List<Category>
    suspend fun listings(language: String, query: SearchQuery, page: Int): CatalogPage
    /**
     * Returns null when no listing is found for the id.
     */
    suspend fun detail(language: String, id: Int): Listing?
    suspend fun configuration(language: String): AppConfiguration
}
