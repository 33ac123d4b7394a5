package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/** Canned replies: add/remove/edit rows, the away toggle and its texts in six languages. */
@Composable
internal fun ShopRepliesFields(
    session: ShopSession,
    s: ShopState,
    data: JSONObject,
    language: String,
) {
    // Keyed on language so the lookup is rebuilt when the language changes.
    val t: (String) -> String = remember(language) { { key: String -> ShopCopy.text(language, key) } }
    // While there are unsaved edits, the draft is shown and edited instead of the saved data.
    val d = if (s.dirty) JSONObject(s.draft) else data
    val replies = d.optJSONArray("replies") ?: JSONArray()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (i in 0 until replies.length()) {
            val r = replies.getJSONObject(i)
            ShopPanel {
                ShopField(t("title"), r.optString("title"), !s.busy, maxLength = 60) {
                    repliesRowUpdate(replies, i, r, session, d, "title", it)
                }
                ShopField(t("message"), r.optString("body"), !s.busy, maxLength = 2000, minLines = 3) {
                    repliesRowUpdate(replies, i, r, session, d, "body", it)
                }
                EditorChoice(
                    label = t("scope"),
                    value = r.optString("scope", "private"),
                    options = listOf("private", "team").map { v -> v to t(v) },
                    enabled = !s.busy,
                ) { v -> repliesRowUpdate(replies, i, r, session, d, "scope", v) }
                TextButton(
                    onClick = { repliesRowRemove(session, d, replies, i) },
                    enabled = !s.busy,
                ) { Text(t("remove")) }
            }
        }
        // At most 20 rows can be added; the add button disappears at 20.
        if (replies.length() < 20) {
            OutlinedButton(
                onClick = { repliesAppendRow(session, d, replies) },
                enabled = !s.busy,
            ) { Text(t("add")) }
        }
        if (data.optBoolean("automation_enabled")) {
            Text(t("advanced_automation"))
        }
        EditorToggle(
            label = t("away"),
            checked = d.optInt("away") == 1,
            enabled = !s.busy && !data.optBoolean("automation_enabled"),
        ) { on -> repliesSet(session, d, "away", if (on) 1 else 0) }
        // A missing away_texts starts as an empty object, so the first edit creates it with one
        // language key.
        val awayText = d.optJSONObject("away_texts") ?: JSONObject()
        if (d.optInt("away") == 1) {
            for (l in listOf("et", "ru", "en", "fi", "lv", "lt")) {
                ShopField("${t("away")} · ${l.uppercase()}", awayText.optString(l), !s.busy, maxLength = 2000, minLines = 3) {
                    repliesTextUpdate(session, d, awayText, l, it)
                }
            }
        }
        Button(
            onClick = { repliesSubmit(session, s, data, replies, d, awayText) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !s.busy && s.dirty,
        ) { Text(t("save")) }
        if (s.dirty) {
            TextButton(onClick = session::discard, enabled = !s.busy) { Text(t("discard")) }
        }
    }
}

/** Stores a copy of the edited data with one key replaced as the session's draft. */
private fun repliesSet(session: ShopSession, d: JSONObject, k: String, v: Any) {
    session.edit(copyJson(d).put(k, v))
}

private fun repliesRowUpdate(rows: JSONArray, i: Int, r: JSONObject, session: ShopSession, d: JSONObject, k: String, v: String) {
    // Copying through toString gives a separate array whose rows are new objects, so the shown
    // array is never mutated; put(i, …) replaces row i in place.
    val list = JSONArray(rows.toString()).put(i, copyJson(r).put(k, v))
    repliesSet(session, d, "replies", list)
}

private fun repliesRowRemove(session: ShopSession, d: JSONObject, rows: JSONArray, i: Int) {
    val list = JSONArray(rows.toString())
    // Rows after i shift down by one, so indices captured by the other rows' callbacks are stale
    // until the next composition.
    list.remove(i)
    repliesSet(session, d, "replies", list)
}

private fun repliesAppendRow(session: ShopSession, d: JSONObject, rows: JSONArray) {
    val list = JSONArray(rows.toString()).put(JSONObject().put("title", "").put("body", "").put("scope", "private"))
    repliesSet(session, d, "replies", list)
}

private fun repliesTextUpdate(session: ShopSession, d: JSONObject, away: JSONObject, lang: String, text: String) {
    repliesSet(session, d, "away_texts", copyJson(away).put(lang, text))
}

/** Sends all rows at once, together with the away flag and its texts. */
private fun repliesSubmit(session: ShopSession, s: ShopState, data: JSONObject, rows: JSONArray, d: JSONObject, away: JSONObject) {
    session.submit(
        JSONObject().put("action", "replies")
            .put("shop_id", s.shopId)
            .put("revision", data.optInt("revision"))
            .put("replies", rows)
            .put("away", d.optInt("away") == 1)
            .put("away_texts", away)
    )
}
