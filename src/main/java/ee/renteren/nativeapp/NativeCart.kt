/*
 * Parses a JSON cart object into its items, a total in cents, a revision string and an overflow
 * flag.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class NativeCart(val items: List<CartItem>, val total: Long, val revision: String, val overflow: Boolean) {
    /**
     * An image that is missing or fails safeProfileUrl becomes an empty string, and a missing
     * overflow becomes false; any other missing field throws.
     */
    companion object { fun parse(j: JSONObject): NativeCart = NativeCart(
        (0 until j.getJSONArray("items").length()).map { val r = j.getJSONArray("items").getJSONObject(it); CartItem(r.getInt("id"), r.getInt("listing_id"), r.getString("title"), runCatching { safeProfileUrl(r.getString("image")) }.getOrDefault(""), r.getInt("quantity"), r.getLong("total_cents"), r.getBoolean("available"), r.getBoolean("can_request")) },
        j.getLong("total_cents"), j.getString("revision"), j.optBoolean("overflow")) }
}
