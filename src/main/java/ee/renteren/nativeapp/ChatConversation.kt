/*
 * Models one chat thread parsed from a server JSON object and derives whether it is the official
 * support conversation.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class ChatConversation(
    val id: Int,
    val peer: String,
    val avatar: String,
    val listingId: Int,
    val title: String,
    val preview: String,
    val updated: String,
    val unread: Int,
    val canSend: Boolean,
    val peerId: Int = 0,
    val listingImage: String = "",
    val price: String = "",
    val pinned: Boolean = false,
    val manualUnread: Boolean = false,
    val archived: Boolean = false,
    val blocked: Boolean = false,
    val hasAttachment: Boolean = false,
    val kind: String = "personal",
) {
    /**
     * True only if kind is "support" and both peerId and listingId are 0; a support thread tied to
     * a peer or listing stays false.
     */
    val officialSupport: Boolean
        get() = kind == "support" && peerId == 0 && listingId == 0

    companion object {
        /**
         * Required keys use get* and throw JSONException if missing; optional keys default to 0,
         * false or empty. Any exception from safeProfileUrl turns an image URL into an empty
         * string.
         */
        fun parse(j: JSONObject) = ChatConversation(
            j.getInt("id"),
            j.getString("peer_name"),
            runCatching { safeProfileUrl(j.optString("avatar")) }.getOrDefault(""),
            j.getInt("listing_id"),
            j.getString("title"),
            j.getString("preview"),
            j.getString("updated"),
            j.getInt("unread"),
            j.getBoolean("can_send"),
            j.optInt("peer_id"),
            runCatching { safeProfileUrl(j.optString("listing_image")) }.getOrDefault(""),
            j.optString("price"),
            j.optBoolean("pinned"),
            j.optBoolean("manual_unread"),
            j.optBoolean("archived"),
            j.optBoolean("blocked"),
            j.optBoolean("has_attachment"),
            j.optString("kind", "personal"),
        )
    }
}
