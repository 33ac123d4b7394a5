/*
 * Turns a JSON thread payload into a ChatThread, parsing the conversation and each "items" entry
 * as a message, in array order.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class ChatThread(
    val conversation: ChatConversation,
    val messages: List<ChatMessage>,
    val hasMore: Boolean,
    val canReport: Boolean = false,
) {
    companion object {
        /**
         * Missing "items", "conversation" or "has_more" throws JSONException; only "can_report"
         * falls back to false when absent.
         */
        fun parse(j: JSONObject): ChatThread {
            val rows = j.getJSONArray("items")
            return ChatThread(
                conversation = ChatConversation.parse(j.getJSONObject("conversation")),
                messages = (0 until rows.length()).map {
                    ChatMessage.parse(rows.getJSONObject(it))
                },
                hasMore = j.getBoolean("has_more"),
                canReport = j.optBoolean("can_report"),
            )
        }
    }
}
