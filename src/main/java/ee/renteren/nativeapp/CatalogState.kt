/*
 * Immutable snapshot of catalog search state: query, fetched listings with paging, error flags,
 * and the loading status of one selected listing's detail.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.Category
import ee.renteren.shared.Listing
import ee.renteren.shared.SearchQuery

/**
 * Defaults describe a first load already in progress: loading is true, page is 1 and total is
 * null.
 */
data class CatalogState(
  val language: String = "et",
  val query: SearchQuery = SearchQuery(),
  val categories: List<Category> = emptyList(),
  val items: List<Listing> = emptyList(),
  val loading: Boolean = true,
  val hasMore: Boolean = false,
  val page: Int = 1,
  val total: Int? = null,
  val correction: String = "",
  val error: Boolean = false,
  val selectedId: Int? = null,
  val detail: Listing? = null,
  val sellerId: Int? = null,
  val detailLoading: Boolean = false,
  val detailError: Boolean = false,
  val detailGone: Boolean = false,
  val configuration: AppConfiguration = AppConfiguration(),
  val hasConfiguration: Boolean = false,
)
