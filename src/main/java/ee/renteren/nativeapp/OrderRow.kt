/*
 * Turns one order JSON entry into typed fields through parse, which needs id, kind, state, status
 * and amount_cents.
 */
package ee.renteren.nativeapp

import org.json.JSONException
import org.json.JSONObject

data class OrderRow(
    val id: String,
    val kind: String,
    val state: String,
    val status: String,
    val title: String,
    val peer: String,
    val amount: Long,
    val date: String,
    val image: String,
    val attention: Boolean,
) {
    companion object {
        /**
         * Absent optional strings become empty and attention becomes false; the image string
         * passes through safeProfileUrl before it is stored.
         */
        @Throws(JSONException::class)
        fun parse(j: JSONObject) = OrderRow(
            j.getString("id"),
            j.getString("kind"),
            j.getString("state"),
            j.getString("status"),
            j.optString("title"),
            j.optString("peer"),
            j.getLong("amount_cents"),
            j.optString("date"),
            safeProfileUrl(j.optString("image")),
            j.optBoolean("attention"),
        )
    }
}
