/*
 * Draws one OrderSession's state and sends every button, chip and text change back to the session,
 * which owns loading, paging, forms and photo bytes. The header has back and refresh. Below it
 * comes an optional error line, then either the paged order list or one order's detail, built from
 * the server's JSON object. The list asks for its next page when its trailing item composes. In
 * the detail, only one of two things shows at a time: the action buttons or the form of the chosen
 * action. History photo buttons call showPhoto, which opens the full-size dialog. Most controls
 * are disabled while the session is busy.
 */
package ee.renteren.nativeapp

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * Orders of the signed-in user: the list (live or test deals, purchases or sales, status filters,
 * search, paging), an order's detail with its history and actions, and history photos full size.
 * Back steps out of a form, then the detail, then closes the screen.
 */
@Composable
fun OrderScreen(
    session: OrderSession,
    language: String,
    modifier: Modifier = Modifier,
    openListing: (Int) -> Unit = {},
    review: ((peer: Int, listing: Int) -> Unit)? = null,
) {
    // Collected with the lifecycle, so updates stop while the screen is not at least started.
    val s by session.state.collectAsStateWithLifecycle()
    // Remembered per language, so the lookup lambda keeps its identity across recompositions.
    val t = remember(language) { { key: String -> OrderCopy.text(language, key) } }
    // Intercepts every system back while this screen is composed, and session.back decides which
    // step to leave.
    BackHandler(onBack = session::back)
    val detail = s.detail
    Column(modifier.fillMaxSize().testTag("order-screen")) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = session::back, enabled = !s.busy) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("back")) }
            // In the detail, the title becomes the order label and the order id.
            Text(if (detail == null) t("title") else "${t("order")} ${detail.id}", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Refresh reloads the list, or reloads the open order by its id and kind.
            IconButton(onClick = { if (detail == null) session.load() else session.detail(detail.id, detail.kind) }, enabled = !s.busy) { Icon(Icons.Outlined.Refresh, t("refresh")) }
        }
        // The error is a copy key and is shown translated.
        s.error?.let { Text(t(it), Modifier.padding(horizontal = 16.dp).testTag("order-error"), color = MaterialTheme.colorScheme.error) }
        if (detail == null) OrderList(s, session, t, language) else OrderDetailContent(s, detail.data, session, t, language, openListing, review)
    }
    s.photo?.let {
        Dialog(onDismissRequest = { session.showPhoto(null) }) {
            Surface(shape = RenterenDesign.cardShape) {
                Box(Modifier.fillMaxWidth().heightIn(min = 200.dp), contentAlignment = Alignment.Center) {
                    // Decoded again only when the byte array changes. Bytes that fail to decode
                    // give null, so the box shows the spinner while loading, otherwise nothing.
                    val bitmap = remember(s.image) { s.image?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() } }
                    if (bitmap != null) Image(bitmap, t("photos"), Modifier.fillMaxWidth().testTag("order-photo"), contentScale = ContentScale.Fit)
                    else if (s.imageLoading) CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * The chips, note and search field sit in a fixed column, and only the LazyColumn below takes the
 * remaining weight and scrolls.
 */
@Composable
private fun ColumnScope.OrderList(s: OrderState, session: OrderSession, t: (String) -> String, language: String) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip passes one named argument to select, so it changes only the kind or only
            // the side.
            listOf("live", "test").forEach { kind -> RenterenFilterChip(s.kind == kind, { session.select(kind = kind) }, { Text(t(kind)) }, Modifier.testTag("order-kind-$kind"), enabled = !s.busy) }
            listOf("buy", "sell").forEach { side -> RenterenFilterChip(s.side == side, { session.select(side = side) }, { Text(t(side)) }, Modifier.testTag("order-side-$side"), enabled = !s.busy) }
        }
        // The test note shows only while test deals are selected.
        if (s.kind == "test") Text(t("test_note"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OrderSession.filters.forEach { filter -> RenterenFilterChip(s.filter == filter, { session.select(filter = filter) }, { Text(t(filter)) }, Modifier.testTag("order-filter-$filter"), enabled = !s.busy) }
        }
        // Each keystroke goes straight to session.search.
        OutlinedTextField(s.query, session::search, Modifier.fillMaxWidth().testTag("order-search"), placeholder = { Text(t("search")) }, leadingIcon = OrderScreenLambdas.searchIcon, singleLine = true)
    }
    LazyColumn(Modifier.weight(1f).testTag("order-list"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The loading row is the first item, above any rows already loaded.
        if (s.loading) item(content = OrderScreenLambdas.loadingItem)
        // The key combines kind and id, so the same id in live and test lists stays distinct.
        items(s.items, key = { "${it.kind}:${it.id}" }) { row ->
            OutlinedCard(onClick = { session.detail(row.id, row.kind) }, Modifier.fillMaxWidth().testTag("order-row-${row.id}")) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Rows without an image URL skip the thumbnail, and the image has no content
                    // description.
                    if (row.image.isNotEmpty()) AsyncImage(row.image, null, Modifier.size(56.dp), contentScale = ContentScale.Crop)
                    Column(Modifier.weight(1f)) {
                        Text(row.title, fontWeight = FontWeight.Bold)
                        if (row.peer.isNotBlank()) Text(row.peer, color = RenterenDesign.muted)
                        // Rows that need attention use the action colour for their status.
                        Text(row.status, color = if (row.attention) RenterenDesign.action else RenterenDesign.ink)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(chatMoney(row.amount, language), fontWeight = FontWeight.SemiBold)
                        Text(row.date, color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // Shown only when loading is done, no error is set and no rows came back. The reset clears
        // the search and the filter together.
        if (!s.loading && s.items.isEmpty() && s.error == null) item {
            Text(t("empty"))
            TextButton(onClick = { session.search(""); session.select(filter = "all") }) { Text(t("reset_filters")) }
        }
        // Reaching the end of the list asks for the next page.
        if (s.more) item { LaunchedEffect(s.items.size) { session.load(append = true) } }
    }
}

@Composable
private fun ColumnScope.OrderDetailContent(
    s: OrderState,
    data: JSONObject,
    session: OrderSession,
    t: (String) -> String,
    language: String,
    openListing: (Int) -> Unit,
    review: ((Int, Int) -> Unit)?,
) {
    // Read with getString, which throws if "id" is absent, unlike the opt reads below, which fall
    // back to empty or zero.
    val id = data.getString("id")
    LazyColumn(Modifier.weight(1f).testTag("order-detail"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (s.loading) item(content = OrderScreenLambdas.loadingItem)
        // Shown while the session's notice flag is set.
        if (s.notice) item { Text(t("updated"), Modifier.testTag("order-notice"), color = RenterenDesign.success) }
        item {
            OrderPanel {
                Text(data.optString("title"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(data.optString("status"), Modifier.testTag("order-status"), color = RenterenDesign.action, fontWeight = FontWeight.SemiBold)
                // OrderLine drops blank values, so a missing seller or buyer adds no row.
                listOf("seller", "buyer").forEach { key -> OrderLine(t(key), data.optString(key)) }
                Text(data.optString("date"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                if (data.optBoolean("test")) Text(t("test_note"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                listOf("delivery", "tracking", "booking", "guests", "digital", "inspection", "release", "deadline").forEach { key -> OrderLine(t(key), data.optString(key)) }
                // The button shows only for a positive listing id.
                if (data.optInt("listing_id") > 0) TextButton(onClick = { openListing(data.getInt("listing_id")) }) { Text(t("open_listing")) }
            }
        }
        item {
            OrderPanel {
                Text(t("fees"), fontWeight = FontWeight.Bold)
                val fees = data.optJSONObject("fees")
                // An order with no fees object shows one muted line instead.
                if (fees == null) Text(t("fee_missing"), color = RenterenDesign.muted)
                else listOf("goods" to "goods_cents", "delivery" to "delivery_cents", "fee" to "fee_cents", "buyer_fee" to "buyer_fee_cents", "seller_fee" to "seller_fee_cents", "seller_net" to "seller_cents", "total" to "total_cents")
                    .filter { fees.has(it.second) }.forEach { (key, field) -> OrderLine(t(key), chatMoney(fees.getLong(field), language)) }
                Text(t(if (data.optBoolean("paid")) "paid" else "unpaid"), fontWeight = FontWeight.SemiBold)
                // The payment hint shows only while the order is unpaid.
                if (!data.optBoolean("paid")) Text(t("payment_hint"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        val items = data.objects("items")
        if (items.isNotEmpty()) item {
            OrderPanel {
                Text(t("items"), fontWeight = FontWeight.Bold)
                // Each line shows its title, the quantity and its total in cents. A missing
                // quantity shows 0.
                items.forEach { line -> OrderLine("${line.optString("title")} × ${line.optInt("quantity")}", chatMoney(line.optLong("total_cents"), language)) }
            }
        }
        // A pending request whose outcome is unknown offers a retry once the session is no longer
        // busy.
        if (s.pending && !s.busy) item {
            Text(t("uncertain"))
            Button(onClick = session::retry, Modifier.testTag("order-retry")) { Text(t("retry_request")) }
        }
        val actions = s.detail?.actions.orEmpty()
        // The "chat" form counts as no form, so the action buttons stay visible.
        if (s.form.isEmpty() || s.form == "chat") {
            if (actions.isNotEmpty()) item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The actions are locked while a request is busy, pending or loading.
                    actions.forEach { action -> OutlinedButton(onClick = { session.form(action) }, Modifier.testTag("order-action-$action"), enabled = !s.busy && !s.pending && !s.loading) { Text(t(action)) } }
                }
            }
            // The review button needs both a review callback and the state "completed".
            if (review != null && data.optString("state") == "completed") item { Button(onClick = { review(data.optInt("peer_id"), data.optInt("listing_id")) }) { Text(t("review")) } }
        } else item {
            OrderPanel {
                Text(t(s.form), fontWeight = FontWeight.Bold)
                // Each form gets its own hint key, and any other form falls back to confirm_hint.
                Text(t(when (s.form) { "complete" -> "complete_hint"; "release_confirm" -> "release_hint"; "cancel" -> "cancel_hint"; "dispute" -> "dispute_hint"; else -> "confirm_hint" }), color = RenterenDesign.muted)
                // The dispute reasons come from the server as code-to-label pairs, and the chosen
                // code is stored by session.reason.
                if (s.form == "dispute") data.optJSONObject("dispute_reasons")?.let { reasons ->
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        reasons.keys().forEach { code -> RenterenFilterChip(s.reason == code, { session.reason(code) }, { Text(reasons.getString(code)) }, Modifier.testTag("order-reason-$code"), enabled = !s.busy) }
                    }
                }
                // The comment field is shown for cancel and dispute only and is locked once a hold
                // is set.
                if (s.form == "cancel" || s.form == "dispute") OutlinedTextField(s.text, session::text, Modifier.fillMaxWidth().testTag("order-text"), label = { Text(t("comment")) }, enabled = !s.busy && s.hold.isEmpty())
                // A hold with seconds left disables submit. For example, with a hold set and
                // waitSeconds at 5, the button reads apply with "(5)" and cannot be pressed.
                val waiting = s.hold.isNotEmpty() && s.waitSeconds > 0
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = session::back, enabled = !s.busy) { Text(t("back")) }
                    Button(onClick = session::submit, Modifier.testTag("order-submit"), enabled = !s.busy && !s.pending && !waiting) {
                        // Cancel works in two steps: before a hold exists the button reads
                        // continue, and after that it reads apply.
                        Text(if (s.form == "cancel" && s.hold.isEmpty()) t("continue") else if (waiting) "${t("apply")} (${s.waitSeconds})" else t("apply"))
                    }
                }
            }
        }
        item { Text(t("history"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        // Entries are keyed by their id, which getInt requires to be present.
        items(s.detail?.history.orEmpty(), key = { "history-${it.getInt("id")}" }) { entry ->
            Column {
                HorizontalDivider()
                // Falls back to the entry's state when its status is blank.
                OrderLine(entry.optString("status").ifBlank { entry.optString("state") }, entry.optString("date"))
                entry.optString("text").takeIf { it.isNotBlank() }?.let { Text(it, color = RenterenDesign.muted) }
                // A photo count of n gives buttons for indexes 0 to n-1, labelled 1 to n. Each
                // button identifies its photo by the order id, the entry id and the index.
                if (entry.optInt("photos") > 0) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    repeat(entry.optInt("photos")) { index ->
                        TextButton(onClick = { session.showPhoto(OrderPhoto(id, entry.getInt("id"), index)) }, Modifier.testTag("order-photo-${entry.getInt("id")}-$index")) { Text("${t("photos")} ${index + 1}") }
                    }
                }
            }
        }
        if (data.optBoolean("history_more")) item {
            // Asks for more history with append set, using the kind the detail itself reports.
            TextButton(onClick = { session.detail(id, data.getString("kind"), append = true) }, Modifier.fillMaxWidth(), enabled = !s.loading) { Text(t("more")) }
        }
    }
}

/**
 * A full-width outlined card whose content is stacked with 8dp spacing.
 */
@Composable private fun OrderPanel(content: @Composable ColumnScope.() -> Unit) { OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) } }

/**
 * A label and its value on one line; blank values (and JSON null) show nothing.
 */
@Composable private fun OrderLine(label: String, value: String) {
    if (value.isBlank() || value == "null") return
    // The label takes the free width, and the value keeps its natural width at the end.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) { Text(label, Modifier.weight(1f), color = RenterenDesign.muted); Text(value) }
}
