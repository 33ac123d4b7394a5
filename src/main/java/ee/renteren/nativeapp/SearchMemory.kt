/*
 * Keeps a device's recent and saved searches as JSON arrays in one private preferences file, plus
 * a list-view flag, and splits category chips into two balanced rows. Each change reads the stored
 * list, passes it through merge or an identity filter, and rewrites the whole array through write.
 * Reads go through decode, so bad stored data yields fewer queries or none rather than an
 * exception.
 */
package ee.renteren.nativeapp

import android.content.Context
import android.content.SharedPreferences
import ee.renteren.shared.PriceRules
import ee.renteren.shared.SearchQuery
import org.json.JSONArray
import org.json.JSONObject

/** Per-device saved and recent searches. */
class SearchMemory(context: Context) {
    private val prefs = context.getSharedPreferences("browse_memory", Context.MODE_PRIVATE)
    /**
     * A missing key reads as an empty array, so a fresh install returns an empty list.
     */
    fun recent(): List<SearchQuery> = decode(prefs.getString("recent", "[]").orEmpty())
    fun saved(): List<SearchQuery> = decode(prefs.getString("saved", "[]").orEmpty())
    /**
     * The query moves to the front of the recent list, and an equal query already there is dropped
     * rather than duplicated.
     */
    fun remember(query: SearchQuery) = write("recent", merge(recent(), query))
    fun save(query: SearchQuery) = write("saved", merge(saved(), query))
    /**
     * Matches by identity, so an entry differing only in text casing or a comma in a price is
     * still removed.
     */
    fun remove(query: SearchQuery, saved: Boolean) =
        write(if (saved) "saved" else "recent", (if (saved) saved() else recent()).filterNot { identity(it) == identity(query) })
    fun clearRecent() = write("recent", emptyList())
    fun listView(): Boolean = prefs.getBoolean("list_view", false)
    fun setListView(value: Boolean) = prefs.edit().putBoolean("list_view", value).apply()

    /**
     * Rewrites the whole list on every change, and apply updates the in-memory preferences at once
     * while writing to disk in the background.
     */
    private fun write(key: String, values: List<SearchQuery>) = prefs.edit().putString(key, JSONArray().also { array -> values.forEach { array.put(json(it)) } }.toString()).apply()
    companion object {
        // Two queries count as the same when this key matches: text is trimmed and lowercased,
        // decimal commas become dots and facets are canonicalized, with a NUL separator between
        // fields.
        fun identity(q: SearchQuery) = listOf(
            q.text.trim().lowercase(), q.category.toString(), q.country.toString(), q.city.toString(),
            q.priceFrom.replace(',', '.'), q.priceTo.replace(',', '.'), q.sort, FacetValues.canonical(q.facets)
        ).joinToString("\u0000")
        fun merge(values: List<SearchQuery>, query: SearchQuery): List<SearchQuery> {
            val clean = query.copy(text = query.text.trim().take(120))
            // A query with no text, category, price or facets is not stored, and country, city or
            // sort alone do not count.
            if (clean.text.isBlank() && clean.category == 0 && clean.priceFrom.isBlank() && clean.priceTo.isBlank() && FacetValues.decode(clean.facets).isEmpty()) return values
            // The result holds at most 20 queries, newest first.
            return listOf(clean) + values.filterNot { identity(it) == identity(clean) }.take(19)
        }
        fun json(q: SearchQuery) = JSONObject().put("text", q.text).put("category", q.category)
            .put("country", q.country).put("city", q.city).put("from", q.priceFrom)
            .put("to", q.priceTo).put("sort", q.sort).put("facets", q.facets)
        // Reads at most 20 entries, skips non-objects, replaces unknown sorts with default, clamps
        // negative ids to 0, drops invalid price ranges and keeps the first of duplicate
        // identities; malformed JSON gives an empty list.
        fun decode(raw: String): List<SearchQuery> = runCatching {
            val array = JSONArray(raw)
            (0 until minOf(array.length(), 20)).mapNotNull {
                val o = array.optJSONObject(it) ?: return@mapNotNull null
                SearchQuery(
                    text = o.optString("text").take(120),
                    category = o.optInt("category").coerceAtLeast(0),
                    sort = o.optString("sort").takeIf { sort -> sort in listOf("default", "newest", "price_asc", "price_desc") } ?: "default",
                    priceFrom = o.optString("from"), priceTo = o.optString("to"),
                    country = o.optInt("country").coerceAtLeast(0),
                    facets = FacetValues.canonical(o.optString("facets", "{}")),
                    city = o.optInt("city").coerceAtLeast(0)
                ).takeIf { q -> PriceRules.validRange(q.priceFrom, q.priceTo) }
            }.distinctBy(::identity)
        }.getOrDefault(emptyList())
    }
}

/**
 * Splits category chips into two rows of roughly equal width and returns the
 * chip indices of each row. Fewer than four chips stay on one row; the split
 * also falls back to a single row when a row is empty or leaves more than 24
 * units of slack per chip compared with the wider row.
 */
internal fun balancedCategoryRows(widths: List<Int>, gap: Int = 8): List<List<Int>> {
    if (widths.size < 4) return listOf(widths.indices.toList())
    // Each chip adds one gap here; for four chips of 40 with gap 8, sum is 192 and limit 96, so
    // chips 0 and 1 reach 96 and the rows [0,1] and [2,3] each measure 88.
    val sum = widths.sum() + widths.size * gap
    val limit = sum / 2
    // Subset sum up to half the total width; the first index choice found for
    // each reachable width is kept.
    val states = mutableMapOf(0 to emptyList<Int>())
    // Iterating a snapshot of states lets each chip extend a subset at most once per pass.
    widths.forEachIndexed { index, width ->
        states.toList().forEach { (total, picks) ->
            val next = total + width + gap
            if (next <= limit && next !in states) states[next] = picks + index
        }
    }
    val bestWidth = states.keys.maxOrNull() ?: 0
    val picked = states.getValue(bestWidth).toSet()
    // The row holding the first chip comes first.
    val firstIn = picked.contains(0)
    val firstRow = widths.indices.filter { (it in picked) == firstIn }
    val rest = widths.indices.filter { (it in picked) != firstIn }
    val rows = listOf(firstRow, rest)
    // Gaps are counted only between chips, and an empty row measures 0.
    val rowWidth = { row: List<Int> -> row.sumOf(widths::get) + gap * (row.size - 1).coerceAtLeast(0) }
    val maxRowWidth = rows.maxOf(rowWidth)
    val overflow = rows.any { row ->
        row.isEmpty() || (maxRowWidth - rowWidth(row)).toFloat() / row.size > 24f
    }
    return if (overflow) listOf(widths.indices.toList()) else rows
}
