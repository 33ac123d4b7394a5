package ee.renteren.nativeapp

import ee.renteren.shared.SearchQuery
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules search and filters rest on: the canonical facet form and the device search memory. */
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    @Test fun facetsHaveOneCanonicalForm() {
        assertEquals("""{"1":[101,102],"3":{"from":"1990","to":""},"5":["Apple"]}""",
            FacetValues.canonical("""{"5":["Apple"],"3":{"from":"1990"},"1":[102,101,102],"x":[1],"9":[]}"""))
        // Choosing another parent option drops the dependent field's choice.
        val fields = listOf(FacetField(1, "Make", "choice", 0, emptyList(), emptyList()), FacetField(2, "Model", "choice", 1, emptyList(), emptyList()))
        assertEquals("""{"1":[102]}""", FacetValues.encode(FacetValues.change(FacetValues.decode("""{"1":[101],"2":[201]}"""), fields, 1, FacetValue(ids = listOf(102)))))
    }

    @Test fun searchMemoryKeepsNewestDistinctQueries() {
        val bike = SearchQuery(text = "Bike", priceTo = "10,5")
        var list = SearchMemory.merge(SearchMemory.merge(emptyList(), bike), SearchQuery(text = " bike ", priceTo = "10.5"))
        assertEquals(listOf("bike"), list.map { it.text })
        // A query without words, category, price or facets is not stored.
        assertEquals(list, SearchMemory.merge(list, SearchQuery(sort = "price_asc", country = 1)))
        repeat(25) { list = SearchMemory.merge(list, SearchQuery(text = "q$it")) }
        assertEquals(20, list.size)
        assertEquals("q24", list.first().text)
        // Stored rows with an invalid price range are skipped.
        val stored = JSONArray().put(SearchMemory.json(bike)).put(SearchMemory.json(SearchQuery(text = "x", priceFrom = "9", priceTo = "1")))
        assertEquals(listOf(bike), SearchMemory.decode(stored.toString()))
    }
}
