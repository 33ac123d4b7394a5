/*
 * Unit tests for CatalogApi's request building and response reading, and for PriceRules, with no
 * network. Request methods are only asked for their url, and read methods are fed a JSON string
 * with an HTTP status. The base URL comes from the renteren.api system property, which one test
 * sets and the @After clears so later tests see the default host. failure runs a block and returns
 * the CatalogFailure it throws, failing the test when none is thrown.
 */
package ee.renteren.shared

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CatalogApiTest {
    /**
     * One instance serves the whole test while the property changes, and the two base URLs
     * expected in the first test show that the base is read per request.
     */
    private val api = CatalogApi()

    @After
    fun resetBase() {
        System.clearProperty("renteren.api")
    }

    private fun failure(block: () -> Unit): CatalogFailure {
        try {
            block()
        } catch (failure: CatalogFailure) {
            return failure
        }
        fail("no CatalogFailure")
        // JUnit's fail is a void Java method, so Kotlin needs this throw to end the function
        // without a value.
        throw AssertionError()
    }

    @Test
    fun requestsPutLanguageFirstDropEmptyValuesAndEncode() {
        System.setProperty("renteren.api", "http://127.0.0.1:9/api/mobile/v1/")
        // A detail request for "de" is expected with lang=et, so that language falls back to et.
        assertEquals("http://127.0.0.1:9/api/mobile/v1/listings/5?lang=et", api.detailRequest("de", 5).url)
        // Expected: a space as %20, õ as %C3%B5, & as %26 and the comma in 1,5 as %2C. The empty
        // priceTo is dropped, while zero ids, the default sort and an empty facets object "{}"
        // (%7B%7D) are still sent.
        val url = api.listingsRequest("en", SearchQuery(text = "õun & pirn", priceFrom = "1,5"), 2).url
        assertEquals(
            "http://127.0.0.1:9/api/mobile/v1/listings?lang=en&q=%C3%B5un%20%26%20pirn&category=0&country=0&city=0" +
                "&sort=default&price_from=1%2C5&facets=%7B%7D&page=2",
            url,
        )
        System.clearProperty("renteren.api")
        assertTrue(api.categoriesRequest("ru").url.startsWith("https://marketplace.example/api/mobile/v1/categories?lang=ru"))
    }

    @Test
    fun envelopeFailuresKeepTheirCodes() {
        assertEquals("not_found", failure { api.readDetail("""{"status":false,"error":{"code":"not_found"}}""", 404) }.code)
        assertEquals(404, failure { api.readDetail("""{"status":false,"error":{"code":"not_found"}}""", 404) }.status)
        // Status true with HTTP 500, a blank error code and a missing error all give
        // request_failed; unparsable JSON, a negative total and an item lacking fields give
        // invalid_response.
        assertEquals("request_failed", failure { api.readCategories("""{"status":true,"data":{"categories":[]}}""", 500) }.code)
        assertEquals("request_failed", failure { api.readCategories("""{"status":false,"error":{"code":" "}}""", 200) }.code)
        assertEquals("request_failed", failure { api.readCategories("""{"status":false}""", 200) }.code)
        assertEquals("invalid_response", failure { api.readCategories("not json", 200) }.code)
        assertEquals("invalid_response", failure { api.readListings("""{"status":true,"data":{"items":[],"has_more":false,"total":-1}}""", 200) }.code)
        assertEquals("invalid_response", failure { api.readListings("""{"status":true,"data":{"items":[{"id":1}],"has_more":false}}""", 200) }.code)
        // The padding alone is MAX_RESPONSE_BYTES long, so the whole body exceeds the limit and
        // must be refused as response_too_large.
        val large = """{"status":true,"data":{"x":"${"a".repeat(CatalogApi.MAX_RESPONSE_BYTES)}"}}"""
        assertEquals("response_too_large", failure { api.readCategories(large, 200) }.code)
    }

    @Test
    fun listingsKeepHttpsImagesAndClampSellerRatings() {
        val body = """{"status":true,"data":{"has_more":true,"items":[{"id":7,"title":"Bike","price":"12 €",
            "url":"https://market.example/7","category_id":3,"contact_method":" ",
            "images":["https://img.example/1.jpg","http://img.example/2.jpg","https://user@img.example/3.jpg",4],
            "seller":{"id":2,"rating":9.5,"reviews":-3,"avatar":"https://elsewhere.example/a.png"},
            "properties":[{"name":"Size","value":"M"}]}]}}"""
        // Only the plain https image is kept; the http one, the one with user info and the number
        // are dropped. A blank contact_method becomes "all", rating 9.5 is clamped to 5.0, reviews
        // -3 to 0, the off-site avatar becomes null and the absent total stays null.
        val page = api.readListings(body, 200)
        assertTrue(page.hasMore)
        assertNull(page.total)
        val item = page.items.single()
        assertEquals(listOf("https://img.example/1.jpg"), item.images)
        assertEquals("all", item.contactMethod)
        assertEquals(listOf(ListingProperty("Size", "M")), item.properties)
        assertEquals(5.0, item.seller!!.rating, 0.0)
        assertEquals(0, item.seller!!.reviews)
        assertNull(item.seller!!.avatar)
        val categories = api.readCategories(
            """{"status":true,"data":{"categories":[{"id":1,"parent_id":0,"name":"Cars","image_url":"https://marketplace.example/c.png"},
            {"id":2,"parent_id":1,"name":"Parts","image_url":"https://marketplace.example/c.png?x=1"}]}}""",
            200,
        )
        // The category image with a query string is expected as null.
        assertEquals(listOf("https://marketplace.example/c.png", null), categories.map { it.imageUrl })
    }

    @Test
    fun priceRangesAcceptEitherSeparatorAndOpenSides() {
        // 1,5 and 1.50 are equal, so the range is valid; 1,5 above 1.05 is refused, as are three
        // decimals and a negative price.
        assertTrue(PriceRules.validRange("1,5", "1.50"))
        assertTrue(PriceRules.validRange("", "10"))
        assertFalse(PriceRules.validRange("1,5", "1.05"))
        assertFalse(PriceRules.validRange("12.345", ""))
        assertFalse(PriceRules.validRange("-1", ""))
    }
}
