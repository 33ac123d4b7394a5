package ee.renteren.nativeapp

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Shows either one dialogue (its messages, reply templates and a send form) or the paged list of dialogues.
@Composable
private fun ShopMessagesFields(session: ShopSession, s: ShopState, t: (String) -> String) {
    val data: JSONObject = s.data
    val d: JSONObject? = s.draft
    ShopPanel(t) {
        if (data.has("dialogue")) {
            // Older messages are requested below the smallest id currently shown.
            Button({
                // Adding the pair to s.query keeps the other filters, and a "before" already in it
                // is replaced rather than duplicated.
                session.load(
                    s.shopId,
                    "messages",
                    s.query + ("before" to objects(data, "items").minOf { it.getInt("id") }.toString())
                )
            }) { Text(t("load_older")) }
            for (m in objects(data, "items")) {
                ShopPanel(t) {
                    Text(
                        t(if (m.optBoolean("own")) "shops" else "buyer"),
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(m.optString("text"))
                    for (image in strings(m, "images")) ShopMessageImage(session, s.shopId, image, t)
                    if (m.optBoolean("has_media")) Text(t("attachment"))
                    Text(m.optString("date"), style = MaterialTheme.typography.labelSmall)
                }
            }
            val replies = objects(data, "replies")
            for (i in replies.indices) {
                val text = replies[i].optString("body")
                // A template replaces the whole typed text rather than being appended to it.
                Button({
                    session.edit(
                        copyJson(d!!).put("text", text)
                    )
                }) { Text(text) }
            }
            ShopField(d?.optString("text").orEmpty(), t("message")) {
                session.edit(copyJson(d!!).put("text", it))
            }
            // The sent payload is the draft plus action, shop_id and the dialogue id, so those
            // keys override any draft fields of the same name.
            Button({
                session.submit(
                    copyJson(d!!).put("action", "send").put("shop_id", s.shopId)
                        .put("dialogue", data.getInt("dialogue"))
                )
            }) { Text(t("post")) }
            // Reloading without a query returns to the list's first page.
            Button({ session.load(s.shopId, "messages") }) { Text(t("back")) }
        } else {
            for (r in objects(data, "dialogues")) {
                Button({
                    session.load(s.shopId, "messages", mapOf("dialogue" to r.getInt("id").toString()))
                }) { Text(r.optString("title")) }
            }
            Button({
                // With no "page" in the data the list counts as page 1, so this requests page 2.
                session.load(s.shopId, "messages", mapOf("page" to (data.optInt("page", 1) + 1).toString()))
            }) { Text(t("next")) }
        }
    }
}
