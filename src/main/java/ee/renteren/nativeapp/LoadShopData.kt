/*
 * Fetches shop data for one id and query through the repository, using the catalog state's current
 * language.
 */
package ee.renteren.nativeapp

import androidx.compose.runtime.State
import org.json.JSONObject

internal suspend fun loadShopData(
    repository: CatalogRepository,
    state: State<CatalogState>,
    id: Int,
    query: Map<String, String>,
): JSONObject =
    repository.shopData(state.value.language, id, query)
