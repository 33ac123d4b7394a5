/*
 * Holds one review or reply as an immutable value and builds it from a JSON object, mapping each
 * key to a constructor field. A few keys are required, and the rest fall back to defaults when
 * absent.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

/** One review or reply. */
data class ReviewEntry(
    val id: Int,
    val parentId: Int,
    val fromId: Int,
    val toId: Int,
    val from: String,
    val to: String,
    val text: String,
    val rating: Int,
    val status: Int,
    val date: String,
    val listingId: Int,
    val title: String,
    val image: String,
    val listingAvailable: Boolean,
    val media: List<String>,
    val order: String,
    val revision: String,
    val mine: Boolean,
    val canReply: Boolean,
    val canDelete: Boolean,
    val canReport: Boolean,
) {
    /**
     * The parser sits on the companion so callers can write ReviewEntry.parse(json) without an
     * existing entry.
     */
    companion object {
        /**
         * Parses one review object. Text is capped at 10000 characters, the rating is clamped
         * to 0..5, and at most 10 media URLs are read, dropping any that come out empty.
         */
        fun parse(j: JSONObject): ReviewEntry {
            // The id, text, status and revision fields use getInt or getString, so a missing one
            // throws JSONException and no entry is returned. Other keys use opt calls and give 0,
            // an empty string or false when absent. For example, a rating of 7 becomes 5, and a
            // media array of 12 items yields at most 10 entries.
            return ReviewEntry(
                id = j.getInt("id"),
                parentId = j.optInt("parent_id"),
                fromId = j.optInt("from_id"),
                toId = j.optInt("to_id"),
                from = j.optString("from"),
                to = j.optString("to"),
                text = j.getString("text").take(10000),
                rating = j.optInt("rating").coerceIn(0, 5),
                status = j.getInt("status"),
                date = j.optString("date"),
                listingId = j.optInt("listing_id"),
                title = j.optString("listing_title"),
                image = safeProfileUrl(j.optString("image")),
                listingAvailable = j.optBoolean("listing_available"),
                media = j.optJSONArray("media")?.let { arr ->
                    (0 until minOf(arr.length(), 10)).map { safeProfileUrl(arr.optString(it)) }
                        .filter { it.isNotEmpty() }
                }.orEmpty(),
                order = j.optString("order_id"),
                revision = j.getString("revision"),
                mine = j.optBoolean("mine"),
                canReply = j.optBoolean("can_reply"),
                canDelete = j.optBoolean("can_delete"),
                canReport = j.optBoolean("can_report"),
            )
        }
    }
}
