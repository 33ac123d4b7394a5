/*
 * Loads catalog, filter, shop, help and seller data over HTTP on Dispatchers.IO through one shared
 * OkHttpClient. get builds a URL under apiBase with a lang parameter plus any non-empty params,
 * reads a bounded UTF-8 body as a JSON envelope and returns its data object. sharedGet sends a
 * request built by CatalogApi and passes the body text and status code to a CatalogApi decoder,
 * turning CatalogFailure into ApiException. A missing body becomes an IOException on both paths.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.CatalogApi
import ee.renteren.shared.CatalogFailure
import ee.renteren.shared.CatalogPage
import ee.renteren.shared.CatalogRequest
import ee.renteren.shared.Listing
import ee.renteren.shared.SearchQuery
import ee.renteren.shared.apiBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CatalogRepository : CatalogFilterSource, CatalogDataSource {
    /**
     * Serves categories, listings and detail by building each CatalogRequest and supplying the
     * decoder that reads the body.
     */
    private val api = CatalogApi()

    /**
     * Redirects are not followed, so get treats a 3xx reply as a non-success, while sharedGet
     * hands it to the decoder along with its code. The 25-second call timeout bounds the whole
     * exchange, including the body read.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    private suspend fun get(path: String, language: String, params: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        // Empty parameter values are left out of the query string
        val url = "$apiBase$path".toHttpUrl().newBuilder().addQueryParameter("lang", language).apply {
            params.forEach { (key, value) -> if (value.isNotEmpty()) addQueryParameter(key, value) }
        }.build()
        client.newCall(Request.Builder().url(url).header("Accept", "application/json").header("User-Agent", "MarketlyAndroid/0.7 native").build()).execute().use { response ->
            val body = response.body ?: throw IOException("empty_response")
            val text = body.readBoundedUtf8()
            val payload = try { JSONObject(text) } catch (_: Exception) { throw IOException("invalid_response") }
            // A request fails unless the HTTP status is 2xx and the envelope's status is true. The
            // error code comes from error.code, or is request_failed when there is no error
            // object.
            if (!response.isSuccessful || !payload.optBoolean("status")) {
                throw ApiException(response.code, payload.optJSONObject("error")?.optString("code") ?: "request_failed")
            }
            // Throws JSONException if data is absent or not an object, which the filter methods
            // declare through CatalogFilterSource.
            payload.getJSONObject("data")
        }
    }

    override suspend fun configuration(language: String) = AppConfiguration.parse(get("config", language))

    /**
     * An id of 0 or below lists shops, while a positive id fetches that one shop.
     */
    suspend fun shopData(language: String, id: Int = 0, query: Map<String, String> = emptyMap()): JSONObject =
        get(if (id > 0) "shops/$id" else "shops", language, query)

    suspend fun help(language: String) = HelpPage.parse(get("help", language))

    override suspend fun categories(language: String) = sharedGet(api.categoriesRequest(language), api::readCategories)

    override suspend fun listings(language: String, query: SearchQuery, page: Int): CatalogPage =
        sharedGet(api.listingsRequest(language, query, page), api::readListings)

    override suspend fun detail(language: String, id: Int) = sharedGet(api.detailRequest(language, id), api::readDetail)

    private suspend fun <T> sharedGet(request: CatalogRequest, decode: (String, Int) -> T): T = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(request.url).header("Accept", "application/json").header("User-Agent", "MarketlyAndroid/0.18 KMP-catalog").build()).execute().use { response ->
            val body = response.body ?: throw IOException("empty_response")
            // Failures reported by the shared decoder surface as ApiException
            try {
                // The response code is passed to the decoder instead of being checked here, so the
                // shared decoder decides which statuses count as failures.
                decode(body.readBoundedUtf8(), response.code)
            } catch (failure: CatalogFailure) {
                throw ApiException(failure.status, failure.code)
            }
        }
    }

    override suspend fun filters(language: String, category: Int, facets: String) =
        get("filters", language, mapOf("category" to category.toString(), "facets" to facets)).objects("fields").map(FacetField::parse)

    override suspend fun options(language: String, category: Int, field: Int, facets: String, search: String, page: Int): FacetOptions {
        val data = get("filters/options", language, mapOf("category" to category.toString(), "field" to field.toString(), "facets" to facets, "q" to search, "page" to page.toString()))
        // has_more is false when the field is absent.
        return FacetOptions(data.objects("items").map(FacetOption::parse), data.optBoolean("has_more"))
    }

    suspend fun seller(language: String, id: Int, section: String, query: SearchQuery, page: Int) =
        SellerPage.parse(get("sellers/$id", language, mapOf("section" to section, "q" to query.text, "category" to query.category.toString(), "sort" to query.sort, "page" to page.toString())))

    companion object {
        private val codec = CatalogApi()
        fun parseListing(row: JSONObject): Listing = codec.parseListing(row.toString())
    }
}
