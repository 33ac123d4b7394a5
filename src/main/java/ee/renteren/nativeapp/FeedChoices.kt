/*
 * Records which ads, categories, cities and sellers a user hides from the feed; change returns
 * updated copies, json and parse round-trip the same shape, and hides matches listings through
 * entity.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.Listing
import org.json.JSONArray
import org.json.JSONObject

data class FeedChoices(val values: Map<String, Set<Int>> = emptyMap()) {
    fun hides(item: Listing): Boolean = values.isNotEmpty() && values.any { (kind, ids) -> entity(item, kind) in ids }

    fun change(kind: String, id: Int, hide: Boolean): FeedChoices {
        require(kind in setOf("ad", "category", "city", "seller") && id > 0)
        // Hiding an id already present, or showing one that is absent, leaves the set unchanged.
        val next = values[kind].orEmpty().let { if (hide) it + id else it - id }
        require(next.size <= if (kind == "ad") 500 else 100)
        // Empty kinds are dropped, so values never holds an empty set and showing everything again
        // makes hides false.
        return copy(values = (values + (kind to next)).filterValues { it.isNotEmpty() })
    }

    fun json(): String = JSONObject().apply {
        values.forEach { (kind, ids) -> put(kind, JSONArray(ids.toList())) }
    }.toString()

    companion object {
        fun parse(j: JSONObject): FeedChoices = FeedChoices(
            listOf("ad", "category", "city", "seller").associateWith { kind ->
                j.optJSONArray(kind)?.let { items -> (0 until items.length()).map { items.optInt(it) } }
                    .orEmpty().filter { it > 0 }.take(if (kind == "ad") 500 else 100).toSet()
            }.filterValues { it.isNotEmpty() }
        )

        // Unknown kinds give 0, which never matches because change and parse keep only positive
        // ids.
        fun entity(item: Listing, kind: String): Int = when (kind) {
            "ad" -> item.id
            "category" -> item.categoryId
            "city" -> item.cityId
            "seller" -> item.sellerId
            else -> 0
        }
    }
}
