package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/**
 * Shows the draft editor while s.dirty is set; otherwise shows the add button and the post list.
 * Every control is disabled while s.busy.
 */
@Composable
fun ShopChannelFields(
    session: ShopSession,
    s: ShopState,
    data: JSONObject,
    t: (String) -> String
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (s.dirty) {
            val draft = JSONObject(s.draft)
            ShopPanel {
                ShopField(
                    t("title"),
                    draft.optString("title"),
                    !s.busy,
                    160,
                    onChange = remember(session) { { value: String -> session.field("title", value) } }
                )
                ShopField(
                    t("description"),
                    draft.optString("body"),
                    !s.busy,
                    4000,
                    minLines = 4,
                    onChange = remember(session) { { value: String -> session.field("body", value) } }
                )
                ShopDate(
                    t("event_date"),
                    draft.optString("event_date"),
                    !s.busy,
                    remember(session) { { value: String -> session.field("event_date", value) } }
                )
                ShopDate(
                    t("ends_on"),
                    draft.optString("ends_on"),
                    !s.busy,
                    remember(session) { { value: String -> session.field("ends_on", value) } }
                )
                Button(
                    onClick = remember(session, draft, s) {
                        {
                            // Save sends the draft fields with the channel action and shop id,
                            // keeping the draft's post and revision.
                            session.submit(
                                copyJson(draft).put("action", "channel").put("shop_id", s.shopId)
                                    .put("operation", "save")
                            )
                        }
                    },
                    enabled = !s.busy
                ) { Text(t("save")) }
                TextButton(
                    onClick = remember(session) { session::close },
                    enabled = !s.busy
                ) { Text(t("cancel")) }
            }
        } else {
            Button(
                onClick = remember(session) {
                    {
                        val today = LocalDate.now().toString()
                        // Post 0 with revision 0 starts a new post. Both dates default to today,
                        // as ISO text such as 2024-03-05 from the device's default zone.
                        session.edit(
                            JSONObject().put("post", 0).put("revision", 0).put("title", "")
                                .put("body", "").put("event_date", today).put("ends_on", today)
                        )
                    }
                },
                enabled = !s.busy
            ) { Text(t("add")) }
            objects(data, "posts").forEach { item ->
                val post = item as JSONObject
                ShopPanel {
                    Text(post.optString("title"), style = MaterialTheme.typography.titleMedium)
                    // The raw state is shown through t as a label, while the comparison below uses
                    // the untranslated value.
                    Text(t(post.optString("state")))
                    Text(post.optString("body"))
                    Text("${post.optString("event_date")} – ${post.optString("ends_on")}")
                    // Archived posts stay listed but get no edit or archive buttons.
                    if (post.optString("state") != "archived") {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            TextButton(
                                onClick = remember(session, post) {
                                    {
                                        // getInt throws JSONException when id or revision is
                                        // missing or not numeric. The text fields fall back to ""
                                        // instead.
                                        session.edit(
                                            JSONObject().put("post", post.getInt("id")).put(
                                                "revision",
                                                post.getInt("revision")
                                            ).put("title", post.optString("title"))
                                                .put("body", post.optString("body"))
                                                .put("event_date", post.optString("event_date"))
                                                .put("ends_on", post.optString("ends_on"))
                                        )
                                    }
                                },
                                enabled = !s.busy
                            ) { Text(t("edit")) }
                            // Archive submits at once, without opening a draft. It sends the
                            // revision as last read and a request value made fresh on each click:
                            // a UUID with its dashes removed, so 32 hex characters.
                            TextButton(
                                onClick = remember(session, s, post) {
                                    { session.submit(
                                            JSONObject().put("action", "channel")
                                                .put("shop_id", s.shopId).put("post", post.getInt("id"))
                                                .put("revision", post.getInt("revision"))
                                                .put("operation", "archive")
                                                .put("request", UUID.randomUUID().toString().replace("-", "")))
                                    } },
                                enabled = !s.busy
                            ) { Text(t("archive")) }
                        }
                    }
                }
            }
        }
    }
}
