/*
 * An immutable listing record built from a JSONObject by the companion's parse. Required fields
 * throw when absent. Optional text fields fall back to empty strings, and the flag falls back to
 * false. Metrics are normalized to four fixed counters, and the actions are collected into a set.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class OwnListing(
    val id: Int,
    val title: String,
    val price: String,
    val image: String,
    val status: Int,
    val statusLabel: String,
    val number: String,
    val date: String,
    val expires: String,
    val reason: String,
    val auction: Boolean,
    val metrics: Map<String, Int>,
    val actions: Set<String>,
) {
    companion object {
        /**
         * getInt and getString throw JSONException when id, title or status is missing, so parse
         * fails as a whole rather than producing a partial record.
         */
        fun parse(j: JSONObject): OwnListing {
            val id = j.getInt("id")
            val title = j.getString("title")
            val price = j.optString("price")
            val image = safeProfileUrl(j.optString("image"))
            val status = j.getInt("status")
            val statusLabel = j.optString("status_label")
            val number = j.optString("number")
            val date = j.optString("date")
            val expires = j.optString("expires")
            val reason = j.optString("reason")
            val auction = j.optBoolean("auction")
            val m = j.optJSONObject("metrics")
            // The map always has exactly these four keys. For example, metrics {"views":3} gives
            // views=3 and the other three 0, and a missing metrics object gives all 0.
            val metrics = listOf("views", "favorites", "contacts", "messages")
                .associateWith { m?.optInt(it) ?: 0 }
            val a = j.optJSONArray("actions")
            // A missing actions array yields an empty set, and repeated action names collapse to
            // one entry.
            val actions = if (a != null) (0 until a.length()).map { a.getString(it) }.toSet() else emptySet<String>()
            return OwnListing(id, title, price, image, status, statusLabel, number, date, expires, reason, auction, metrics, actions)
        }
    }
}
