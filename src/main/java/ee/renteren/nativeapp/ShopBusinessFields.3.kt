package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Messages tab: dialogue panel list or conversation rows.
@Composable
fun ShopMessagesFields(session: ShopSession, s: ShopState, data: JSONObject, t: (String) -> String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A positive dialogue value opens one conversation. Zero or missing shows the row list.
        if (data.optInt("dialogue") > 0) {
            val title = data.optString("title")
            Text(title, style = MaterialTheme.typography.titleMedium)
            if (data.optBoolean("has_more")) {
                val onMore = remember(session, s, data) { { onMoreClick(session, s, data) } }
                // Loading more is blocked while the draft is dirty, so the draft must be sent or
                // discarded first.
                TextButton(onClick = onMore, enabled = !s.busy && !s.dirty) { Text(t("more")) }
            }
            // Messages are shown in ascending id order whatever order the payload uses. Items
            // without an id count as 0 and come first.
            objects(data, "items").sortedBy { it.optInt("id") }.forEach { m ->
                ShopPanel { shopPanelContent(m, t, session, s, this) }
            }
            // A stored draft is parsed only while dirty. Otherwise a fresh object with empty text
            // is used, so a clean state never shows old draft text.
            val draft = if (s.dirty) JSONObject(s.draft) else JSONObject().put("text", "")
            if (objects(data, "replies").isNotEmpty()) {
                val repliesLabel = t("replies")
                // Each reply's key is its list index as a string, so the selection handler gets
                // that index, not the reply's title.
                val list = objects(data, "replies").mapIndexed { i, reply -> i.toString() to reply.optString("title") }
                val onReply = remember(session, draft, data) { { reply: String -> onReplySelected(session, draft, data, reply) } }
                EditorChoice(
                    repliesLabel,
                    "",
                    list,
                    !s.busy,
                    onReply,
                )
            }
            val messageLabel = t("message")
            val draftText = draft.optString("text")
            val onDraftChange = remember(session, draft) { { text: String -> onMessageChanged(session, draft, text) } }
            ShopField(
                messageLabel,
                draftText,
                !s.busy,
                2000,
                3,
            ) { onDraftChange(it) }
            val onSend = remember(session, draft, s, data) { { onSendClick(session, draft, s, data) } }
            // Send needs unsaved, non-blank text. Whitespace-only drafts cannot be sent.
            val sendEnabled = !s.busy && s.dirty && draftText.isNotBlank()
            Button(onClick = onSend, enabled = sendEnabled) {
                Text(t("send"))
            }
            if (s.dirty) {
                val discard = remember(session) { session::discard }
                TextButton(onClick = discard, enabled = !s.busy) { Text(t("discard")) }
            }
            val onBack = remember(session, s) { { onBackClick(session, s) } }
            // Back is blocked while the draft is dirty, like loading more.
            TextButton(onClick = onBack, enabled = !s.busy && !s.dirty) { Text(t("back")) }
        } else {
            objects(data, "rows").forEach { row ->
                val onRow = remember(session, s, row) { { onRowClick(session, s, row) } }
                OutlinedButton(onClick = onRow, modifier = Modifier.fillMaxWidth(), enabled = !s.busy) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(row.optString("name"))
                        Text(row.optString("title"))
                    }
                }
            }
            if (objects(data, "rows").isEmpty()) {
                Text(t("empty"))
            }
            if (data.optBoolean("has_more")) {
                val onRowsMore = remember(session, s, data) { { onRowsMoreClick(session, s, data) } }
                TextButton(onClick = onRowsMore, enabled = !s.busy) { Text(t("more")) }
            }
        }
    }
}
