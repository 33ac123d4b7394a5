/*
 * Builds one chat message, with its attached assets and optional deal agreement, from a server
 * JSON object.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class ChatMessage(
    val id: Long,
    val mine: Boolean,
    val text: String,
    val created: String,
    val read: Boolean,
    val assets: List<ChatAsset>,
    val agreement: DealAgreement?,
    val reportable: Boolean = false,
) {
    companion object {
        /**
         * The assets array is required and each element must be an object, or parsing throws; an
         * absent or non-object agreement simply yields null.
         */
        fun parse(j: JSONObject): ChatMessage {
            val array = j.getJSONArray("assets")
            return ChatMessage(
                j.getLong("id"),
                j.getBoolean("mine"),
                j.getString("text"),
                j.getString("created"),
                j.getBoolean("read"),
                (0 until array.length()).map { index -> ChatAsset.parse(array.getJSONObject(index)) },
                j.optJSONObject("agreement")?.let { item -> DealAgreement.parse(item) },
                j.optBoolean("reportable"),
            )
        }
    }
}
