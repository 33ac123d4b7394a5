/*
 * Builds the Compose forms for a shop's canned replies, channel posts, messages and promotions
 * from JSON that the session has loaded. Each form shows the saved data in `data`, or, while
 * `ShopState.dirty` is set, the JSON text held in `s.draft`. Field changes go back through
 * `session.edit` (a whole new draft object) or `session.field` (one key). Buttons either send a
 * payload through `session.submit`, always tagged with an "action" and the shop id, or move
 * between views with `session.load` and a query map. Message images are fetched through
 * `session.image`, and promotion times are edited in device-local time but sent in UTC.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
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
    // Keyed on `language`, so the lookup lambda is rebuilt only when the language changes and is
    // kept across other recompositions.
    val t: (String) -> String = remember(language) { { key: String -> ShopCopy.text(language, key) } }
    // While there are unsaved edits, the draft is shown and edited instead of the saved data.
    val d = if (s.dirty) JSONObject(s.draft) else data
    // A missing "replies" key reads as an empty array, so no rows are drawn and the add button is
    // offered.
    val replies = d.optJSONArray("replies") ?: JSONArray()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each row's callbacks capture the index `i` and the row object `r` as rendered. Every
        // edit builds a new array from `replies`, so the list shown is never changed in place.
        for (i in 0 until replies.length()) {
            val r = replies.getJSONObject(i)
            ShopPanel {
                ShopField(t("title"), r.optString("title"), !s.busy, maxLength = 60) {
                    repliesRowUpdate(replies, i, r, session, d, "title", it)
                }
                ShopField(t("message"), r.optString("body"), !s.busy, maxLength = 2000, minLines = 3) {
                    repliesRowUpdate(replies, i, r, session, d, "body", it)
                }
                // A row without "scope" shows as "private". Only "private" and "team" can be
                // chosen, and each is shown through its translated label.
                EditorChoice(
                    label = t("scope"),
                    value = r.optString("scope", "private"),
                    options = listOf("private", "team").map { v -> v to t(v) },
                    enabled = !s.busy,
                ) { v -> repliesRowUpdate(replies, i, r, session, d, "scope", v) }
                // Removing a row shifts every later row down one index.
                TextButton(
                    onClick = { repliesRowRemove(session, d, replies, i) },
                    enabled = !s.busy,
                ) { Text(t("remove")) }
            }
        }
        // Add is offered only while there are fewer than 20 rows. At 20 the button disappears, and
        // removing one row brings it back.
        if (replies.length() < 20) {
            OutlinedButton(
                onClick = { repliesAppendRow(session, d, replies) },
                enabled = !s.busy,
            ) { Text(t("add")) }
        }
        // Read from the saved `data`, not the draft, so the note and the locked away toggle follow
        // the server's state even while edits are pending.
        if (data.optBoolean("automation_enabled")) {
            Text(t("advanced_automation"))
        }
        // The draft keeps away as the integer 1 or 0. Any other stored value shows the toggle as
        // off.
        EditorToggle(
            label = t("away"),
            checked = d.optInt("away") == 1,
            enabled = !s.busy && !data.optBoolean("automation_enabled"),
        ) { on -> repliesSet(session, d, "away", if (on) 1 else 0) }
        // A missing "away_texts" object reads as empty, so every language field starts blank.
        val awayText = d.optJSONObject("away_texts") ?: JSONObject()
        // The six language fields show only while away is on. Turning away off hides them but
        // keeps their texts in the draft, and they are still sent on save.
        if (d.optInt("away") == 1) {
            for (l in listOf("et", "ru", "en", "fi", "lv", "lt")) {
                // The label is the translated away text, a dot, then the upper-cased language
                // code, for example "… · FI".
                ShopField("${t("away")} · ${l.uppercase()}", awayText.optString(l), !s.busy, maxLength = 2000, minLines = 3) {
                    repliesTextUpdate(session, d, awayText, l, it)
                }
            }
        }
        // Save needs unsaved edits and no request in flight. The revision it sends comes from the
        // saved data, not the draft.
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
    // `put` returns the same object, so the returned object with the one key replaced becomes the
    // new draft. Every other key is left as it stood in `d`.
    session.edit(d.copyJson().put(k, v))
}

/**
 * Re-parsing the array's text gives a separate array. `put(i, …)` then replaces the element at
 * index `i`. For example, editing the title of row 1 among three rows yields three rows where only
 * row 1 has the new title.
 */
private fun repliesRowUpdate(rows: JSONArray, i: Int, r: JSONObject, session: ShopSession, d: JSONObject, k: String, v: String) {
    val list = JSONArray(rows.toString()).put(i, r.copyJson().put(k, v))
    repliesSet(session, d, "replies", list)
}

/**
 * `JSONArray.remove` shifts later elements down. For example, removing index 0 from [A, B] leaves
 * [B].
 */
private fun repliesRowRemove(session: ShopSession, d: JSONObject, rows: JSONArray, i: Int) {
    val list = JSONArray(rows.toString())
    list.remove(i)
    repliesSet(session, d, "replies", list)
}

/**
 * The new row goes at the end, with an empty title and body and a "private" scope.
 */
private fun repliesAppendRow(session: ShopSession, d: JSONObject, rows: JSONArray) {
    val list = JSONArray(rows.toString()).put(JSONObject().put("title", "").put("body", "").put("scope", "private"))
    repliesSet(session, d, "replies", list)
}

/**
 * Only the key for `lang` is replaced. The texts for the other languages stay as they were.
 */
private fun repliesTextUpdate(session: ShopSession, d: JSONObject, away: JSONObject, lang: String, text: String) {
    repliesSet(session, d, "away_texts", away.copyJson().put(lang, text))
}

/** Sends all rows at once, together with the away flag and its texts. */
private fun repliesSubmit(session: ShopSession, s: ShopState, data: JSONObject, rows: JSONArray, d: JSONObject, away: JSONObject) {
    // The draft's 1/0 away value is sent as a boolean. The revision is taken from the saved `data`
    // the form was opened with.
    session.submit(
        JSONObject().put("action", "replies")
            .put("shop_id", s.shopId)
            .put("revision", data.optInt("revision"))
            .put("replies", rows)
            .put("away", d.optInt("away") == 1)
            .put("away_texts", away)
    )
}

/**
 * Edits channel posts. While a draft exists it shows one editor for it. Otherwise it shows an add
 * button and the list of posts, each with edit and archive. The draft's "post" key is 0 for a post
 * started with add, or the id of the post opened with edit.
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
        // The editor replaces the whole list whenever there are unsaved edits.
        if (s.dirty) {
            val draft = JSONObject(s.draft)
            ShopPanel {
                // `session.field` writes just this one key into the draft, leaving title, body and
                // both dates independent of each other.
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
                // Dates travel as plain strings. A new post starts with both dates set to today in
                // ISO yyyy-MM-dd form.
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
                // The whole draft is sent with "post" and "revision" as they stand: 0 and 0 for a
                // new post, or the post's own id and revision for an edited one. Action, shop id
                // and operation "save" are added on top.
                Button(
                    onClick = remember(session, draft, s) {
                        {
                            session.submit(
                                draft.copyJson().put("action", "channel").put("shop_id", s.shopId)
                                    .put("operation", "save")
                            )
                        }
                    },
                    enabled = !s.busy
                ) { Text(t("save")) }
                // Cancel drops the draft through `discard`; nothing is sent.
                TextButton(
                    onClick = remember(session) { session::discard },
                    enabled = !s.busy
                ) { Text(t("cancel")) }
            }
        } else {
            // Starts a draft for a new post: post and revision 0, empty texts, and both dates set
            // to today.
            Button(
                onClick = remember(session) {
                    {
                        // `LocalDate.now()` uses the device's default time zone, and `toString`
                        // gives yyyy-MM-dd.
                        val today = LocalDate.now().toString()
                        session.edit(
                            JSONObject().put("post", 0).put("revision", 0).put("title", "")
                                .put("body", "").put("event_date", today).put("ends_on", today)
                        )
                    }
                },
                enabled = !s.busy
            ) { Text(t("add")) }
            // Posts are listed in the order the server sent them.
            data.objects("posts").forEach { post ->
                ShopPanel {
                    Text(post.optString("title"), style = MaterialTheme.typography.titleMedium)
                    // The post's state string is used as a translation key.
                    Text(t(post.optString("state")))
                    Text(post.optString("body"))
                    Text("${post.optString("event_date")} – ${post.optString("ends_on")}")
                    // Archived posts are shown read-only, with neither edit nor archive.
                    if (post.optString("state") != "archived") {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            TextButton(
                                onClick = remember(session, post) {
                                    {
                                        // Copies the post's id, revision, texts and dates into a
                                        // new draft, which turns this view into the editor.
                                        // `getInt` throws if the post lacks an integer id or
                                        // revision.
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
                            // Archive is sent straight away, without a draft. The request value is
                            // a new random UUID with its hyphens removed (32 hex characters), so
                            // every click carries a different one.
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

// Messages tab: dialogue panel list or conversation rows.
@Composable
fun ShopMessagesFields(session: ShopSession, s: ShopState, data: JSONObject, t: (String) -> String) {
    // Left-aligned column with the same 12 dp spacing as the other tabs.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A positive "dialogue" id selects the single-conversation view. If it is missing or 0,
        // the list of conversations is shown.
        if (data.optInt("dialogue") > 0) {
            Text(data.optString("title"), style = MaterialTheme.typography.titleMedium)
            // Loading older messages is disabled while a reply is being typed, as well as while
            // busy.
            if (data.optBoolean("has_more")) {
                val onMore = remember(session, s, data) { { onMoreClick(session, s, data) } }
                TextButton(onClick = onMore, enabled = !s.busy && !s.dirty) { Text(t("more")) }
            }
            // Messages are sorted by ascending id whatever order the server used. A message
            // without an id sorts as 0, ahead of the rest.
            data.objects("items").sortedBy { it.optInt("id") }.forEach { m ->
                ShopPanel { shopPanelContent(m, t, session, s, this) }
            }
            // Without unsaved edits, the form starts from an object whose text is empty.
            val draft = if (s.dirty) JSONObject(s.draft) else JSONObject().put("text", "")
            if (data.objects("replies").isNotEmpty()) {
                // Each option's key is its list index as a string and its label is the template
                // title. The value passed in is "", so no template shows as selected.
                val list = data.objects("replies").mapIndexed { i, reply -> i.toString() to reply.optString("title") }
                // The callback captures `draft`, so it always works from the draft as it stood
                // when last composed.
                val onReply = remember(session, draft, data) { { reply: String -> onReplySelected(session, draft, data, reply) } }
                EditorChoice(
                    t("replies"),
                    "",
                    list,
                    !s.busy,
                    onReply,
                )
            }
            // The send check below reuses the same text the field shows.
            val draftText = draft.optString("text")
            val onDraftChange = remember(session, draft) { { text: String -> onMessageChanged(session, draft, text) } }
            ShopField(
                t("message"),
                draftText,
                !s.busy,
                2000,
                3,
            ) { onDraftChange(it) }
            val onSend = remember(session, draft, s, data) { { onSendClick(session, draft, s, data) } }
            // Send needs a draft whose text is not blank, so text of only whitespace cannot be
            // sent.
            Button(onClick = onSend, enabled = !s.busy && s.dirty && draftText.isNotBlank()) {
                Text(t("send"))
            }
            if (s.dirty) {
                val discard = remember(session) { session::discard }
                TextButton(onClick = discard, enabled = !s.busy) { Text(t("discard")) }
            }
            // Back is disabled while a reply is pending, so the typed text is not left behind by
            // navigating away.
            val onBack = remember(session, s) { { onBackClick(session, s) } }
            TextButton(onClick = onBack, enabled = !s.busy && !s.dirty) { Text(t("back")) }
        } else {
            // Each row opens its conversation by id and shows the row's name above its title.
            data.objects("rows").forEach { row ->
                val onRow = remember(session, s, row) { { onRowClick(session, s, row) } }
                OutlinedButton(onClick = onRow, modifier = Modifier.fillMaxWidth(), enabled = !s.busy) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(row.optString("name"))
                        Text(row.optString("title"))
                    }
                }
            }
            // "empty" shows only when no rows came back.
            if (data.objects("rows").isEmpty()) {
                Text(t("empty"))
            }
            // Offered only when the server reports more rows.
            if (data.optBoolean("has_more")) {
                val onRowsMore = remember(session, s, data) { { onRowsMoreClick(session, s, data) } }
                TextButton(onClick = onRowsMore, enabled = !s.busy) { Text(t("more")) }
            }
        }
    }
}


// Older messages are requested below the smallest id currently shown; the other query keys stay.
private fun onMoreClick(session: ShopSession, s: ShopState, data: JSONObject) =
    session.load(s.shopId, "messages", s.query + ("before" to data.objects("items").minOf { it.getInt("id") }.toString()))

/**
 * The choice's index string is parsed back to a list position. The template's body replaces
 * whatever text was typed. For example, choosing "1" inserts the second template's body.
 */
private fun onReplySelected(session: ShopSession, draft: JSONObject, data: JSONObject, index: String) =
    session.edit(draft.copyJson().put("text", data.objects("replies")[index.toInt()].optString("body")))

/**
 * The whole draft is rebuilt with the new text on each change.
 */
private fun onMessageChanged(session: ShopSession, draft: JSONObject, text: String) =
    session.edit(draft.copyJson().put("text", text))

// The sent payload is the draft plus action, shop_id and the dialogue id.
private fun onSendClick(session: ShopSession, draft: JSONObject, s: ShopState, data: JSONObject) =
    session.submit(draft.copyJson().put("action", "send").put("shop_id", s.shopId).put("dialogue", data.getInt("dialogue")))

/**
 * Loads the messages tab with no query map, which returns to the list view.
 */
private fun onBackClick(session: ShopSession, s: ShopState) = session.load(s.shopId, "messages")

/**
 * The new query holds only the dialogue id, so any page or "before" value from the list is not
 * carried over.
 */
private fun onRowClick(session: ShopSession, s: ShopState, row: JSONObject) =
    session.load(s.shopId, "messages", mapOf("dialogue" to row.getInt("id").toString()))

/**
 * A missing page counts as 1. For example, page 3 loads page 4. Other query keys are not kept.
 */
private fun onRowsMoreClick(session: ShopSession, s: ShopState, data: JSONObject) =
    session.load(s.shopId, "messages", mapOf("page" to (data.optInt("page", 1) + 1).toString()))

/** One message: the shop's or the buyer's label, its text, images, attachment note and date. */
@Composable
private fun shopPanelContent(m: JSONObject, t: (String) -> String, session: ShopSession, s: ShopState, scope: ColumnScope) {
    // The "own" flag picks the label: a missing or false flag shows the buyer label.
    Text(t(if (m.optBoolean("own")) "shops" else "buyer"), style = MaterialTheme.typography.labelSmall)
    Text(m.optString("text"))
    // Each image id is loaded separately through its own loader.
    for (image in m.strings("images")) ShopMessageImage(session, s.shopId, image, t)
    if (m.optBoolean("has_media")) Text(t("attachment"))
    Text(m.optString("date"), style = MaterialTheme.typography.labelSmall)
}

// Shows either one dialogue (its messages, reply templates and a send form) or the paged list of dialogues.
@Composable
private fun ShopMessagesFields(session: ShopSession, s: ShopState, t: (String) -> String) {
    // The screen data and the draft are both re-parsed from their JSON strings on every
    // composition.
    val data: JSONObject = JSONObject(s.data)
    // A blank draft string is read as "{}", so `d` always holds an object here.
    val d: JSONObject? = JSONObject(s.draft.ifBlank { "{}" })
    ShopPanel {
        // Any "dialogue" key, whatever its value, selects the conversation view.
        if (data.has("dialogue")) {
            // Older messages are requested below the smallest id currently shown.
            Button({
                session.load(
                    s.shopId,
                    "messages",
                    s.query + ("before" to data.objects("items").minOf { it.getInt("id") }.toString())
                )
            }) { Text(t("load_older")) }
            // Messages are shown here in the order the server sent them.
            for (m in data.objects("items")) {
                ShopPanel {
                    Text(
                        t(if (m.optBoolean("own")) "shops" else "buyer"),
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(m.optString("text"))
                    for (image in m.strings("images")) ShopMessageImage(session, s.shopId, image, t)
                    if (m.optBoolean("has_media")) Text(t("attachment"))
                    Text(m.optString("date"), style = MaterialTheme.typography.labelSmall)
                }
            }
            val replies = data.objects("replies")
            // Each template becomes a button labelled with its body. Tapping it makes that body
            // the draft's text.
            for (i in replies.indices) {
                val text = replies[i].optString("body")
                Button({
                    session.edit(
                        d!!.copyJson().put("text", text)
                    )
                }) { Text(text) }
            }
            // Each keystroke stores a new draft holding the typed text.
            ShopField(t("message"), d?.optString("text").orEmpty()) {
                session.edit(d!!.copyJson().put("text", it))
            }
            // The payload is the draft plus action "send", the shop id and the dialogue id.
            // `getInt` throws if "dialogue" is not a number.
            Button({
                session.submit(
                    d!!.copyJson().put("action", "send").put("shop_id", s.shopId)
                        .put("dialogue", data.getInt("dialogue"))
                )
            }) { Text(t("post")) }
            // Loads the tab with no query map, back to the conversation list.
            Button({ session.load(s.shopId, "messages") }) { Text(t("back")) }
        } else {
            // Each conversation is a button labelled with its title that opens it by id.
            for (r in data.objects("dialogues")) {
                Button({
                    session.load(s.shopId, "messages", mapOf("dialogue" to r.getInt("id").toString()))
                }) { Text(r.optString("title")) }
            }
            // Next is always shown. A missing page counts as 1, so the first tap asks for page 2.
            Button({
                session.load(s.shopId, "messages", mapOf("page" to (data.optInt("page", 1) + 1).toString()))
            }) { Text(t("next")) }
        }
    }
}

// Edits the promotion draft while one is open; otherwise lists products, drafts, and open and past promotions.
@Composable fun ShopPromotionsFields(session: ShopSession, s: ShopState, data: JSONObject, language: String) {
  // Translation lookup rebuilt only when the language changes.
  val t = remember(language) { { key: String -> ShopCopy.text(language, key) } }
  // Controls the publish confirmation dialog. It is set by the publish button and cleared by
  // confirming or dismissing.
  val confirm = remember { mutableStateOf(false) }
  Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
    // With a draft open, the editor replaces the lists entirely.
    if (s.dirty) {
      val draft = JSONObject(s.draft)
      // The 80-character limit matches the cut applied when a draft is created from a product.
      ShopField(t("title"), draft.optString("title"), !s.busy, 80) { session.field("title", it) }
      Text(t("product") + ": " + draft.optString("product_title"))
      // Reference price and currency are shown read-only; only title, price and times can be
      // changed.
      Text(t("reference") + ": " + draft.optString("reference") + " " + draft.optString("currency"))
      ShopField(t("promo_price"), draft.optString("price"), !s.busy, 20) { session.field("price", it) }
      // Start and end are stored as "date T time" strings in device-local time. The day is
      // everything before the first 'T' and the time everything after it. If there is no 'T', the
      // whole value counts as the day and the time falls back to "09:00".
      listOf("start", "end").forEach { key ->
        val raw = draft.optString(key)
        val day = raw.substringBefore('T')
        val time = raw.substringAfter('T', "09:00")
        // Changing the date keeps the current time and changing the time keeps the current date,
        // so both pickers always write one combined value.
        ShopDate(if (key == "start") t("from") else t("until"), day, !s.busy) { setFieldDateWithTime(session, key, time, it) }
        ShopTime(if (key == "start") t("from") else t("until"), time, !s.busy) { setFieldTimeWithDate(session, key, day, it) }
      }
      // The device's zone id is shown because the times above are read and entered in that zone.
      Text(ZoneId.systemDefault().id, style = MaterialTheme.typography.labelSmall)
      // The promotion price must be positive and below the reference price.
      Button({ confirm.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = !s.busy && draft.optString("title").isNotBlank() && (draft.optString("price").replace(',', '.').toDoubleOrNull()?.let { it > 0.0 && it < (draft.optString("reference").toDoubleOrNull() ?: 0.0) } ?: false)) { Text(t("publish_promo")) }
      // Reached only through the publish button. Its check turns a comma into a point and needs a
      // price above 0 and below the reference: with reference "12", "9,50" (9.5) enables
      // publishing, while "0", "12" or a non-number does not. Confirming passes the draft as the
      // form values and `data` as the source of the revision.
      if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false },
        confirmButton = { TextButton({ publishPromotion(session, s, confirm, draft, data) }) { Text(t("publish_promo")) } },
        dismissButton = { TextButton({ confirm.value = false }) { Text(t("cancel")) } },
        title = { Text(t("confirm")) },
        text = { Text(draft.optString("title") + "\n" + draft.optString("reference") + " → " + draft.optString("price") + " " + draft.optString("currency") + "\n" + draft.optString("start") + " – " + draft.optString("end")) })
      // Saving as a draft needs only a title. It sends the same converted values as publishing,
      // including UTC times and the fixed mode and flags.
      OutlinedButton({ draftPromotion(session, s, draft, data) }, modifier = Modifier.fillMaxWidth(), enabled = !s.busy && draft.optString("title").isNotBlank()) { Text(t("save_promo_draft")) }
      // Discard drops the open draft without sending anything.
      TextButton(session::discard, enabled = !s.busy) { Text(t("discard")) }
    } else {
      // Holds the search text locally, starting from the current "q" query value. It is sent only
      // when search is pressed.
      val query = remember { mutableStateOf(s.query["q"] ?: "") }
      ShopField(t("search"), query.value, !s.busy, 100) { query.value = it }
      // The search loads with "q" alone, so both page numbers start again from their defaults.
      OutlinedButton({ loadWithQuery(session, s, query) }, enabled = !s.busy) { Text(t("search")) }
      val products = data.objects("products")
      products.forEach { row ->
        ShopPanel { Text(row.optString("title")); Text(row.optString("price") + " " + row.optString("currency_code"))
          // Starts a new promotion draft from this product.
          OutlinedButton({ createPromotionDraft(session, row) }, enabled = !s.busy) { Text(t("publish_promo")) }
        }
      }
      // Product paging keeps the rest of the query, so products and promotions page independently.
      // A missing "products_pages" reads as 0, which hides "more".
      Row { val page = s.query["products_page"]?.toIntOrNull() ?: 1
        // Back appears only after page 1.
        if (page > 1) TextButton({ loadPreviousProductsPage(session, s, page) }, enabled = !s.busy) { Text(t("back")) }
        // More appears while the current product page is below "products_pages".
        if (page < data.optInt("products_pages")) TextButton({ loadNextProductsPage(session, s, page) }, enabled = !s.busy) { Text(t("more")) }
      }
      // Saved drafts are listed under the products, each with edit and remove.
      for (draft in data.objects("drafts")) ShopPanel {
        Text(draft.optString("title"), style = MaterialTheme.typography.titleMedium); Text(t("draft"))
        // The draft's "ad" is matched against the products on the current page only. If the
        // product is not there, an empty title is shown and edit receives null.
        val product = products.firstOrNull { it.optInt("id") == draft.optInt("ad") }; Text(product?.optString("title") ?: "")
        // Edit reopens the draft in the editor, filling its values from the draft and the matched
        // product.
        Row { TextButton({ editDraftPromotion(draft, product, session, this@Row) }, enabled = !s.busy) { Text(t("edit")) }
          // Keyed by draft id, so each draft row keeps its own dialog flag.
          val confirm = remember(draft.optString("id")) { mutableStateOf(false) }
          TextButton({ confirm.value = true }, enabled = !s.busy) { Text(t("remove")) }
          // Confirming closes the dialog and then sends the removal.
          if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false }, confirmButton = { TextButton({ removeDraft(session, s, draft, data, confirm) }) { Text(t("confirm")) } }, dismissButton = { TextButton({ confirm.value = false }) { Text(t("cancel")) } }, title = { Text(t("remove")) }, text = { Text(draft.optString("title")) })
        }
      }
      // Promotions are listed with their product title, price, translated state and time range.
      data.objects("promotions").forEach { promo ->
        ShopPanel {
          Text(promo.optString("title"), style = MaterialTheme.typography.titleMedium)
          // The product title resolves only when the product is on the current product page.
          // Otherwise the line is empty.
          Text(products.firstOrNull { it.optInt("id") == promo.optInt("ad") }?.optString("title") ?: "")
          Text(promo.optString("price") + " · " + t(promo.optString("state")))
          // Times are shown as stored and labelled UTC, unlike the editor, which works in local
          // time.
          Text(promo.optString("start") + " – " + promo.optString("end") + " UTC")
          // A promotion that has not ended or been cancelled can be cancelled.
          if (promo.optString("state") !in listOf("cancelled", "finished", "ended")) {
            // Keyed by promotion id, so each row keeps its own confirmation flag.
            val confirm = remember(promo.optInt("id")) { mutableStateOf(false) }
            TextButton({ confirm.value = true }, enabled = !s.busy) { Text(t("cancel")) }
            // Confirming closes the dialog and then sends the cancellation.
            if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false }, confirmButton = { TextButton({ cancelPromotion(session, s, promo, data, confirm) }) { Text(t("confirm")) } }, dismissButton = { TextButton({ confirm.value = false }) { Text(t("back")) } }, title = { Text(t("cancel_promo")) }, text = { Text(promo.optString("title")) })
          }
        }
      }
      // The promotions page comes from "page", defaulting to 1, and is independent of
      // "products_page".
      val page = s.query["page"]?.toIntOrNull() ?: 1
      // Promotion paging keeps the current product page.
      Row { if (page > 1) TextButton({ loadPreviousPromotionsPage(session, s, page) }, enabled = !s.busy) { Text(t("back")) }
        // More appears while the current page is below "pages".
        if (page < data.optInt("pages")) TextButton({ loadNextPromotionsPage(session, s, page) }, enabled = !s.busy) { Text(t("more")) }
      }
    }
  }
}

/**
 * Shows one message image. It fetches the bytes through `session.image` inside a `LaunchedEffect`,
 * showing a progress bar while they load, a retry button if the fetch fails, and the image (at
 * most 280 dp tall) once the bytes arrive.
 */
@Composable
private fun ShopMessageImage(
    session: ShopSession,
    shop: Int,
    id: String,
    t: (String) -> String,
) {
    // Image bytes are loaded through the session; a failed load shows a retry button.
    val bytes = remember(shop, id) { mutableStateOf<ByteArray?>(null) }
    // Set when a fetch fails and cleared at the start of each attempt.
    val error = remember { mutableStateOf(false) }
    // Incrementing this changes one of the effect's keys, which relaunches the fetch.
    var retry by remember { mutableIntStateOf(0) }
    // The effect restarts, cancelling any running fetch, whenever the shop, the image id or the
    // retry count changes.
    LaunchedEffect(shop, id, retry) {
        // Clearing the flag first means a retry with no bytes yet shows the progress bar again.
        error.value = false
        // The fetched bytes are stored only if the call returns without throwing.
        try {
            bytes.value = session.image(shop, id)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restart or leaving the composition ends the
            // coroutine instead of showing the retry button.
            throw e
        } catch (e: Exception) {
            // Any other failure switches the view to the retry button.
            error.value = true
        }
    }
    when {
        // The error state is checked first, so a failure shows retry rather than the progress bar.
        error.value -> TextButton(onClick = { retry++ }) { Text(t("retry")) }
        // No bytes and no error means the fetch is still running.
        bytes.value == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        else -> AsyncImage(
            model = bytes.value,
            contentDescription = t("photo"),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 280.dp),
        )
    }
}

/**
 * Rebuilds the combined value when the date changes. For example, a new date D with time "14:30"
 * stores "DT14:30".
 */
private fun setFieldDateWithTime(session: ShopSession, key: String, time: String, date: String) =
    session.field(key, date + "T" + time)

/**
 * Rebuilds the combined value when the time changes, keeping the date already chosen.
 */
private fun setFieldTimeWithDate(session: ShopSession, key: String, date: String, time: String) =
    session.field(key, date + "T" + time)

// Copies the form data, converting start and end from local time to UTC.
private fun buildPublishValues(data: JSONObject, source: JSONObject) = data.copyJson().apply {
    // The product title and currency are only for display in the editor, so they are dropped from
    // the payload.
    remove("product_title")
    remove("currency")
    // Each value is parsed as a local date-time without seconds and re-expressed in UTC. For
    // example, 10:00 in a zone two hours ahead of UTC becomes 08:00. A malformed value makes
    // `parse` throw.
    listOf("start", "end").forEach {
        put(
            it,
            LocalDateTime.parse(data.getString(it)).atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
        )
    }
    // The revision comes from the loaded screen data, not from the form.
    put("revision", source.optInt("revision"))
    // Mode "price", theme "cyan" and confirmed "1" are set the same way for both publish and
    // draft.
    put("mode", "price")
    put("theme", "cyan")
    put("confirmed", "1")
}

/**
 * Closes the confirmation dialog, then sends the form values with operation "publish".
 */
private fun publishPromotion(
    session: ShopSession,
    shop: ShopState,
    confirm: MutableState<Boolean>,
    data: JSONObject,
    source: JSONObject
) {
    // Cleared before submitting, so the dialog closes whatever happens to the request.
    confirm.value = false
    session.submit(
        JSONObject().put("action", "promotion").put("shop_id", shop.shopId)
            .put("operation", "publish").put("values", buildPublishValues(data, source))
    )
}

/**
 * Sends the same converted values as publishing, with operation "draft".
 */
private fun draftPromotion(
    session: ShopSession,
    shop: ShopState,
    data: JSONObject,
    source: JSONObject
) = session.submit(
    JSONObject().put("action", "promotion").put("shop_id", shop.shopId)
        .put("operation", "draft").put("values", buildPublishValues(data, source))
)

/**
 * The query holds only the search text.
 */
private fun loadWithQuery(session: ShopSession, shop: ShopState, query: MutableState<String>) =
    session.load(shop.shopId, "promotions", mapOf("q" to query.value))

/**
 * Opens a new promotion editor for a product. The title is cut to 80 characters, the reference
 * comes from the product's "minimum" (`getString` throws if it is missing), and the price starts
 * empty so publishing stays disabled until one is entered.
 */
private fun createPromotionDraft(session: ShopSession, product: JSONObject) {
    // The pattern has no seconds or zone and matches what the editor splits at 'T'.
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    // Start is two minutes from now and end seven days from now, both in local time. The request
    // value is a new UUID, hyphens included.
    session.edit(
        JSONObject().put("title", product.optString("title").take(80)).put("product_title", product.optString("title"))
            .put("currency", product.optString("currency_code")).put("ad", product.getInt("id"))
            .put("reference", product.getString("minimum")).put("price", "")
            .put("start", LocalDateTime.now().plusMinutes(2).format(formatter))
            .put("end", LocalDateTime.now().plusDays(7).format(formatter))
            .put("request", UUID.randomUUID().toString())
    )
}

/**
 * Keeps every other query key. For example, products page 3 becomes 2 while the search text and
 * promotions page stay.
 */
private fun loadPreviousProductsPage(session: ShopSession, shop: ShopState, page: Int) =
    session.load(shop.shopId, "promotions", shop.query + ("products_page" to (page - 1).toString()))

/**
 * Keeps every other query key and asks for the next products page.
 */
private fun loadNextProductsPage(session: ShopSession, shop: ShopState, page: Int) =
    session.load(shop.shopId, "promotions", shop.query + ("products_page" to (page + 1).toString()))

/**
 * Reopens a saved draft in the editor. It works out the reference and price and converts the
 * stored UTC times back to local time.
 */
private fun editDraftPromotion(
    draft: JSONObject,
    product: JSONObject?,
    session: ShopSession,
    dates: RowScope
) {
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    // The reference is the draft's own value if it parses, otherwise the product's price,
    // otherwise 0.0.
    val reference = draft.optString("reference").toDoubleOrNull()
        ?: product?.optString("price")?.toDoubleOrNull()
        ?: 0.0
    // A comma decimal is accepted. A missing or unreadable amount counts as 0.
    val amount = draft.optString("amount").replace(',', '.').toDoubleOrNull() ?: 0.0
    // Mode "percent" with reference 20 and amount 15 gives 20 × 0.85 = "17.00". Mode "amount" with
    // amount 3 gives "17.00". Any other mode keeps the stored price. `Locale.ROOT` keeps a point
    // as the decimal separator.
    val price = when (draft.optString("mode")) {
        "percent" -> String.format(Locale.ROOT, "%.2f", reference * (1 - amount / 100))
        "amount" -> String.format(Locale.ROOT, "%.2f", reference - amount)
        else -> draft.optString("price")
    }

    // Converts a stored UTC time to local time, or falls back to a time shortly from now.
    fun local(key: String, fallback: Long): String = runCatching {
        // A stored "…T08:00" in a zone two hours ahead of UTC shows as 10:00. If the value is
        // missing or unparsable, start falls back to two minutes from now and end to seven days
        // and two minutes from now.
        LocalDateTime.parse(draft.getString(key)).atZone(ZoneOffset.UTC)
            .withZoneSameInstant(ZoneId.systemDefault()).format(formatter)
    }.getOrElse { LocalDateTime.now().plusMinutes(2).plusDays(fallback).format(formatter) }

    // "draft_id" ties the editor to the saved draft. The reference is written with
    // `Double.toString`, so 20 becomes "20.0".
    session.edit(
        JSONObject().put("draft_id", draft.getString("id")).put("title", draft.optString("title"))
            .put("product_title", product?.optString("title") ?: "")
            .put("currency", product?.optString("currency_code") ?: "")
            .put("ad", draft.optInt("ad")).put("reference", reference.toString())
            .put("price", price)
            .put("start", local("start", 0))
            .put("end", local("end", 7))
            .put("request", UUID.randomUUID().toString())
    )
}

/**
 * Closes the confirmation dialog, then asks for the draft to be removed by its id, together with
 * the screen's revision.
 */
private fun removeDraft(
    session: ShopSession,
    shop: ShopState,
    draft: JSONObject,
    source: JSONObject,
    removing: MutableState<Boolean>
) {
    // Cleared before submitting, so the dialog closes whatever happens to the request.
    removing.value = false
    session.submit(
        JSONObject().put("action", "promotion").put("shop_id", shop.shopId)
            .put("operation", "remove").put(
            "values",
            JSONObject().put("draft_id", draft.getString("id")).put("revision", source.optInt("revision"))
        )
    )
}

/**
 * Closes the confirmation dialog, then asks for the promotion to be cancelled by its integer id,
 * together with the screen's revision.
 */
private fun cancelPromotion(
    session: ShopSession,
    shop: ShopState,
    promotion: JSONObject,
    source: JSONObject,
    cancelling: MutableState<Boolean>
) {
    // Cleared before submitting, so the dialog closes whatever happens to the request.
    cancelling.value = false
    session.submit(
        JSONObject().put("action", "promotion").put("shop_id", shop.shopId)
            .put("operation", "cancel").put(
            "values",
            JSONObject().put("id", promotion.getInt("id")).put("revision", source.optInt("revision"))
        )
    )
}

/**
 * Keeps the search text and products page. For example, page 2 becomes 1.
 */
private fun loadPreviousPromotionsPage(session: ShopSession, shop: ShopState, page: Int) =
    session.load(shop.shopId, "promotions", shop.query + ("page" to (page - 1).toString()))

/**
 * Keeps every other query key and asks for the next promotions page.
 */
private fun loadNextPromotionsPage(session: ShopSession, shop: ShopState, page: Int) =
    session.load(shop.shopId, "promotions", shop.query + ("page" to (page + 1).toString()))
