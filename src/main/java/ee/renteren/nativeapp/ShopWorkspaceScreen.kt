/*
 * Draws a shop workspace from a ShopSession's state: the state flow is collected, its JSON payload
 * is parsed once per change, and one section composable is picked by shopId and section name. Each
 * section shows either the server's values or the session's unsaved draft, reports typing with
 * session.edit and actions with session.submit as JSON objects carrying an "action" name, shop_id
 * and usually the revision last read. Moving away from a section goes through a guard that asks
 * before a dirty draft is left. Most controls are disabled while the session is busy.
 */
package ee.renteren.nativeapp

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Order of the section chips; each name is also a translation key and has a matching branch in the
 * when below, so a name added here without a branch shows an empty list.
 */
private val shopSections = listOf("overview", "editor", "hours", "pages", "stock", "analytics", "team", "replies", "messages", "channel", "promotions", "plans")

/**
 * The business workspace: the index of one's shops (and creating one) or one shop's section. A
 * request that leaves a section while its draft is unsaved asks first: continue later (the draft
 * is stored and the screen closes) or discard the changes.
 */
@Composable
fun ShopWorkspaceScreen(session: ShopSession, language: String, modifier: Modifier = Modifier, openShop: (Int) -> Unit) {
    // Collected state recomposes the whole workspace on each new ShopState.
    val s by session.state.collectAsState()
    // Keyed on language, so the lookup lambda is rebuilt only when the language changes.
    val t: (String) -> String = remember(language) { { key: String -> ShopCopy.text(language, key) } }
    // Parsed only when s.data changes; a payload that does not parse becomes an empty object, so
    // sections read defaults through the opt calls instead of failing.
    val data = remember(s.data) { runCatching { JSONObject(s.data) }.getOrDefault(JSONObject()) }
    // Holds the navigation waiting behind the unsaved-changes dialog; null means no dialog is
    // shown. Plain remember, so it does not outlive a configuration change.
    var leaving by remember { mutableStateOf<(() -> Unit)?>(null) }
    // With no dirty draft the navigation runs at once; otherwise it is parked in leaving for the
    // dialog to decide.
    val leave: (() -> Unit) -> Unit = { next -> if (s.dirty) leaving = next else next() }
    // Inside a shop, back returns to the index (shop 0, section "index"); on the index it closes
    // the session.
    val back = { leave { if (s.shopId > 0) session.load(0, "index") else session.close() } }
    // The system back gesture takes the same guarded path as the header's back button.
    BackHandler(onBack = back)
    // Keeping the draft closes the session without running next; discarding calls session.discard
    // before the parked navigation; dismissing clears the dialog and does neither.
    leaving?.let { next ->
        AlertDialog(
            onDismissRequest = { leaving = null },
            title = { Text(t("unsaved")) },
            text = { Text(t("unsaved_hint")) },
            confirmButton = { TextButton({ leaving = null; session.close() }) { Text(t("keep_draft")) } },
            dismissButton = { TextButton({ leaving = null; session.discard(); next() }, Modifier.testTag("shop-discard")) { Text(t("discard")) } },
        )
    }
    // Header, then the chip row (only inside a shop), then one scrolling list for the section
    // body.
    Column(modifier.fillMaxSize().testTag("shop-workspace")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back, modifier = Modifier.testTag("shop-back")) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("back")) }
            // Inside a shop the section name is the title key; the index uses "shops".
            Text(t(if (s.shopId > 0) s.section else "shops"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Chips appear only when a shop is open, since sections need a shopId.
        if (s.shopId > 0) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip loads its section through the leave guard; tapping the chip already
            // selected also calls load.
            shopSections.forEach { name ->
                FilterChip(s.section == name, { leave { session.load(s.shopId, name) } }, { Text(t(name)) }, Modifier.testTag("shop-section-$name"), enabled = !s.busy)
            }
        }
        // weight(1f) gives the list all height left below the header and chips.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The progress bar is the first item, above any error or content.
            if (s.busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // Retry sends a failed action or photo again; with neither pending it reads the section again.
            s.error?.let { code ->
                item {
                    ShopPanel {
                        Text(t(code), color = MaterialTheme.colorScheme.error)
                        // retryAction is called before retry on every tap; the label switches to
                        // retry_save while a draft is dirty.
                        OutlinedButton({ session.retryAction(); session.retry() }, enabled = !s.busy) { Text(t(if (s.dirty) "retry_save" else "retry")) }
                    }
                }
            }
            // Success note shown above the section whenever the state marks the last action as
            // saved.
            if (s.saved) item { Text(t("saved"), color = RenterenDesign.success, modifier = Modifier.testTag("shop-saved")) }
            // The when has no else branch, so a section name without a branch renders nothing.
            item {
                when {
                    // Zero or a negative shopId means no shop is open, so the index is shown
                    // whatever the section.
                    s.shopId <= 0 -> ShopIndex(session, s, data, t)
                    s.section == "overview" -> ShopOverview(s, data, t, openShop)
                    s.section == "editor" -> ShopEditor(session, s, data, t)
                    s.section == "hours" -> ShopHours(session, s, data, language, t)
                    s.section == "pages" -> ShopPages(session, s, data, t)
                    s.section == "stock" -> ShopStock(session, s, data, t)
                    s.section == "analytics" -> ShopAnalytics(data, t)
                    s.section == "team" -> ShopTeam(session, s, data, t)
                    // The replies and promotions fields take the language instead of the lookup
                    // function.
                    s.section == "replies" -> ShopRepliesFields(session, s, data, language)
                    s.section == "messages" -> ShopMessagesFields(session, s, data, t)
                    s.section == "channel" -> ShopChannelFields(session, s, data, t)
                    s.section == "promotions" -> ShopPromotionsFields(session, s, data, language)
                    s.section == "plans" -> ShopPlans(data, t)
                }
            }
        }
    }
}

/**
 * Writes action, shop_id and operation into extra itself, replacing any same-named keys; for
 * example revoke with {"user":7} sends
 * {"user":7,"action":"membership","shop_id":S,"operation":"revoke"}.
 */
private fun membership(session: ShopSession, shop: Int, operation: String, extra: JSONObject = JSONObject()) =
    session.submit(extra.put("action", "membership").put("shop_id", shop).put("operation", operation))

/** One's shops with the role in each; an invitation is accepted or declined here. */
@Composable
private fun ShopIndex(session: ShopSession, s: ShopState, data: JSONObject, t: (String) -> String) {
    // Saveable, so a half-typed new shop title survives recreation.
    var title by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // One panel per shop in the payload's "shops" array.
        data.objects("shops").forEach { shop ->
            val id = shop.getInt("id")
            // The role picks the buttons: "invited" is shown as pending with accept and decline;
            // any other role gets open.
            val role = shop.optString("role")
            ShopPanel {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The brand mark stands in while loading and when the image fails.
                    AsyncImage(shop.optString("image"), null, Modifier.size(48.dp), painterResource(R.drawable.brand_mark), painterResource(R.drawable.brand_mark))
                    Column(Modifier.weight(1f)) {
                        Text(shop.optString("title"), style = MaterialTheme.typography.titleMedium)
                        Text(t(if (role == "invited") "pending" else role), color = RenterenDesign.muted)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (role == "invited") {
                        Button({ membership(session, id, "accept") }, enabled = !s.busy) { Text(t("accept")) }
                        OutlinedButton({ membership(session, id, "decline") }, enabled = !s.busy) { Text(t("decline")) }
                    } else {
                        // Opens the shop with the role it was listed with.
                        Button({ session.openSelected(id, role) }, Modifier.testTag("shop-open-$id"), enabled = !s.busy) { Text(t("open")) }
                    }
                }
            }
        }
        // The create form appears only when the payload allows it; the title is trimmed before
        // sending and a blank one keeps the button disabled.
        if (data.optBoolean("can_create")) {
            ShopField(t("title"), title, !s.busy, 80, tag = "shop-create-title") { title = it }
            Button({ session.submit(JSONObject().put("action", "create").put("title", title.trim())) }, Modifier.fillMaxWidth(), enabled = !s.busy && title.isNotBlank()) { Text(t("create_shop")) }
        }
    }
}

@Composable
private fun ShopOverview(s: ShopState, data: JSONObject, t: (String) -> String, openShop: (Int) -> Unit) {
    // A missing shop or stats object reads as empty, so texts show blank instead of failing.
    val shop = data.optJSONObject("shop") ?: JSONObject()
    val stats = data.optJSONObject("stats") ?: JSONObject()
    ShopPanel {
        AsyncImage(shop.optString("image"), null, Modifier.size(56.dp), painterResource(R.drawable.brand_mark), painterResource(R.drawable.brand_mark))
        Text(shop.optString("title"), style = MaterialTheme.typography.headlineSmall)
        Text(shop.optString("description"))
        // Pairs are (label key, stats key); a line appears only when the server sent that stat,
        // e.g. stats {"views":12} shows a single views line with 12.
        listOf("active_listings" to "listings", "views" to "views", "messages" to "messages").forEach { (label, key) -> if (stats.has(key)) Text("${t(label)}: ${stats.optInt(key)}") }
        // Opens the public storefront of the shop being edited.
        OutlinedButton({ openShop(s.shopId) }, Modifier.testTag("shop-storefront")) { Text(t("open_shop")) }
    }
}

/**
 * Design and contacts: the texts are a draft sent with save, or first with preview and then
 * confirmed; a blank name is refused before sending. Logo and banners upload at once.
 */
@Composable
private fun ShopEditor(session: ShopSession, s: ShopState, data: JSONObject, t: (String) -> String) {
    // values is the server's last read; draft is the session's draft when dirty, else those same
    // values.
    val values = data.optJSONObject("values") ?: JSONObject()
    val draft = if (s.dirty) JSONObject(s.draft) else values
    // Set when a save is tried with a blank title and cleared by any edit; not saveable, so the
    // error goes away on recreation.
    var blank by remember { mutableStateOf(false) }
    // Saveable so the picker's result, which can arrive after recreation, still knows whether a
    // logo or a banner was asked for.
    var kind by rememberSaveable { mutableStateOf("logo") }
    val context = LocalContext.current
    // A cancelled pick does nothing; a picked image is passed through ProfileAvatar.jpeg, then
    // sent with the remembered kind, and a failure is reported through imageError.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching { ProfileAvatar.jpeg(context.contentResolver, uri) }.onSuccess { session.photo(kind, it) }.onFailure { session.imageError() }
    }
    // The draft is copied before adding action, shop_id and revision, so the shown draft is left
    // as it was; preview is added only for the preview request.
    val save = { preview: Boolean ->
        if (draft.optString("title").isBlank()) blank = true
        else session.submit(draft.copyJson().put("action", "editor").put("shop_id", s.shopId).put("revision", data.optInt("revision")).apply { if (preview) put("preview", true) })
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(t("moderation_hint"), color = RenterenDesign.muted)
        // Each pair is a draft key and the limit handed to ShopField; description gets four lines.
        // An edit sends a copy of the draft with that key replaced; the error shown is the
        // server's validation for the key, else the local "required" for a blank title.
        listOf("title" to 80, "description" to 2000, "phone" to 30, "address" to 200).forEach { (key, max) ->
            ShopField(t(key), draft.optString(key), !s.busy, max, if (key == "description") 4 else 1, "shop-$key") { blank = false; session.edit(draft.copyJson().put(key, it)) }
            (s.validation[key] ?: "required".takeIf { key == "title" && blank })?.let { Text(t(it), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("shop-$key-error")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save and preview need a dirty draft; without edits there is nothing to send.
            Button({ save(false) }, Modifier.testTag("shop-save"), enabled = !s.busy && s.dirty) { Text(t("save")) }
            OutlinedButton({ save(true) }, enabled = !s.busy && s.dirty) { Text(t("preview")) }
            if (s.dirty) TextButton(session::discard, enabled = !s.busy) { Text(t("discard")) }
        }
        // The preview shows only non-blank fields of the returned "preview" object; confirm sends
        // the current draft again without the preview flag.
        s.preview?.let { JSONObject(it).optJSONObject("preview") }?.let { preview ->
            ShopPanel {
                Text(t("preview"), style = MaterialTheme.typography.titleMedium)
                listOf("title", "description", "phone", "address").forEach { key -> if (preview.optString(key).isNotBlank()) Text("${t(key)}: ${preview.optString(key)}") }
                Button({ save(false) }, enabled = !s.busy) { Text(t("confirm")) }
            }
        }
        // Photos go up only while no text draft is open, against the revision last read.
        Text(t("logo"), style = MaterialTheme.typography.titleMedium)
        // The logo comes from the saved values, not the draft, since photos are not part of the
        // draft.
        AsyncImage(values.optString("logo"), t("logo"), Modifier.size(72.dp), painterResource(R.drawable.brand_mark), painterResource(R.drawable.brand_mark))
        // kind is set before launching so the result callback uploads to the right slot; the
        // picker is limited to image types.
        OutlinedButton({ kind = "logo"; picker.launch("image/*") }, enabled = !s.busy && !s.dirty) { Text(t("logo")) }
        Text(t("banner"), style = MaterialTheme.typography.titleMedium)
        // One wide image per banner URL in the saved values.
        values.strings("banners").forEach { AsyncImage(it, t("banner"), Modifier.fillMaxWidth().height(120.dp)) }
        OutlinedButton({ kind = "banner"; picker.launch("image/*") }, enabled = !s.busy && !s.dirty) { Text(t("add_banner")) }
    }
}

@Composable
private fun ShopHours(session: ShopSession, s: ShopState, data: JSONObject, language: String, t: (String) -> String) {
    // Saved hours are wrapped under "hours" so the clean and dirty drafts have the same shape for
    // editing and saving.
    val draft = if (s.dirty) JSONObject(s.draft) else JSONObject().put("hours", data.optJSONObject("hours") ?: JSONObject())
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Every change replaces the whole hours object in a copy of the draft.
        ShopHoursFields(draft.optJSONObject("hours") ?: JSONObject(), language, data.strings("zones"), !s.busy) { session.edit(draft.copyJson().put("hours", it)) }
        s.validation["hours"]?.let { Text(t(it), color = MaterialTheme.colorScheme.error) }
        // Sends the draft with the hours action, shop id and the revision last read.
        Button({ session.submit(draft.copyJson().put("action", "hours").put("shop_id", s.shopId).put("revision", data.optInt("revision"))) }, Modifier.fillMaxWidth().testTag("shop-hours-save"), enabled = !s.busy && s.dirty) { Text(t("save")) }
        if (s.dirty) TextButton(session::discard, enabled = !s.busy) { Text(t("discard")) }
    }
}

/** The shop's information pages, edited as one list and saved together. */
@Composable
private fun ShopPages(session: ShopSession, s: ShopState, data: JSONObject, t: (String) -> String) {
    // Saved pages are wrapped under "pages" to match the draft's shape.
    val draft = if (s.dirty) JSONObject(s.draft) else JSONObject().put("pages", data.optJSONArray("pages") ?: JSONArray())
    val pages = draft.optJSONArray("pages") ?: JSONArray()
    // Any list change goes to the session as a copy of the draft holding the new list.
    val set = { list: JSONArray -> session.edit(draft.copyJson().put("pages", list)) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (i in 0 until pages.length()) {
            val page = pages.getJSONObject(i)
            ShopPanel {
                // The array is copied through its string form so the shown list is untouched;
                // put(i) replaces page i, e.g. editing page 1 of 3 keeps 3 pages with index 1
                // changed.
                ShopField(t("title"), page.optString("title"), !s.busy, 120) { set(JSONArray(pages.toString()).put(i, page.copyJson().put("title", it))) }
                ShopField(t("description"), page.optString("content"), !s.busy, 4000, 4) { set(JSONArray(pages.toString()).put(i, page.copyJson().put("content", it))) }
                // Removing page i shifts the later pages down by one.
                TextButton({ set(JSONArray(pages.toString()).apply { remove(i) }) }, enabled = !s.busy) { Text(t("remove")) }
            }
        }
        // A new page is appended with empty title and content.
        OutlinedButton({ set(JSONArray(pages.toString()).put(JSONObject().put("title", "").put("content", ""))) }, enabled = !s.busy) { Text(t("add")) }
        Button({ session.submit(draft.copyJson().put("action", "pages").put("shop_id", s.shopId).put("revision", data.optInt("revision"))) }, Modifier.fillMaxWidth(), enabled = !s.busy && s.dirty) { Text(t("save")) }
        if (s.dirty) TextButton(session::discard, enabled = !s.busy) { Text(t("discard")) }
    }
}

@Composable
private fun ShopStock(session: ShopSession, s: ShopState, data: JSONObject, t: (String) -> String) {
    // The page number comes from the query map; a missing or non-numeric value reads as 1.
    val page = s.query["page"]?.toIntOrNull() ?: 1
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        data.objects("items").forEach { item ->
            ShopPanel {
                Text(item.optString("title"), style = MaterialTheme.typography.titleMedium)
                Text(item.optString("price"))
            }
        }
        // The empty note shows when the payload has no items.
        if (data.objects("items").isEmpty()) Text(t("empty"))
        Row {
            // Adding the pair replaces the page key in the query, so from page 2 back loads "1"
            // and more loads "3"; back appears only above page 1 and more only when has_more is
            // true.
            if (page > 1) TextButton({ session.load(s.shopId, "stock", s.query + ("page" to "${page - 1}")) }, enabled = !s.busy) { Text(t("back")) }
            if (data.optBoolean("has_more")) TextButton({ session.load(s.shopId, "stock", s.query + ("page" to "${page + 1}")) }, enabled = !s.busy) { Text(t("more")) }
        }
    }
}

@Composable
private fun ShopAnalytics(data: JSONObject, t: (String) -> String) {
    ShopPanel {
        // Missing counts read as 0.
        Text("${t("views")}: ${data.optInt("views")}", style = MaterialTheme.typography.titleMedium)
        Text("${t("favorites")}: ${data.optInt("favorites")}")
        // One line per day as date and view count.
        data.objects("days").forEach { day -> Text("${day.optString("date")} · ${day.optInt("views")}") }
    }
}

/** The owner invites and revokes; any other member can leave. */
@Composable
private fun ShopTeam(session: ShopSession, s: ShopState, data: JSONObject, t: (String) -> String) {
    var email by rememberSaveable { mutableStateOf("") }
    // Owner rights depend on the role the payload gives for the current user.
    val owner = data.optString("role") == "owner"
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        data.objects("members").forEach { member ->
            ShopPanel {
                Text(member.optString("name"), style = MaterialTheme.typography.titleMedium)
                Text("${member.optString("email")} · ${t(if (member.optString("role") == "invited") "pending" else member.optString("role"))}", color = RenterenDesign.muted)
                // Revoke is offered only to the owner and never on owner rows; the member's id
                // goes as "user".
                if (owner && member.optString("role") != "owner") TextButton({ membership(session, s.shopId, "revoke", JSONObject().put("user", member.optInt("id"))) }, enabled = !s.busy) { Text(t("revoke")) }
            }
        }
        if (owner) {
            // The invite address is trimmed when sent and a blank one keeps the button disabled.
            ShopField(t("invite_alias"), email, !s.busy, 120) { email = it }
            Button({ membership(session, s.shopId, "invite", JSONObject().put("email", email.trim())) }, Modifier.fillMaxWidth(), enabled = !s.busy && email.isNotBlank()) { Text(t("invite")) }
        } else {
            // A member who is not the owner sees only the option to leave.
            OutlinedButton({ membership(session, s.shopId, "leave") }, Modifier.fillMaxWidth(), enabled = !s.busy) { Text(t("leave")) }
        }
    }
}

@Composable
private fun ShopPlans(data: JSONObject, t: (String) -> String) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Plans are listed for reading only; nothing here changes the plan.
        Text(t("plan_payment"), color = RenterenDesign.muted)
        data.objects("plans").forEach { plan ->
            ShopPanel {
                // A check mark marks the plan whose id equals the payload's current plan.
                Text((if (plan.optString("id") == data.optString("current")) "✓ " else "") + plan.optString("name"), style = MaterialTheme.typography.titleMedium)
                Text(plan.optString("price"))
            }
        }
    }
}
