/*
 * Draws the messages tab in Compose. ChatScreen collects the ChatSession state, loads on the first
 * visit, refreshes quietly every 30 seconds, and shows either ChatInbox or ChatThreadScreen
 * depending on whether state.thread is set. Every user action goes to a ChatSession method such as
 * refresh, search, open, close, manage, draft, photo, send, report or removeAsset. The composables
 * keep only local UI state: the open menu, the message being reported, and dialog choices.
 * AgreementCard renders a DealAgreement's quote and actions and passes each confirmed decision to
 * onDecide, which ChatScreenAgreementDecision forwards to session.decide. PrivateChatAsset loads
 * message images through the session and offers a retry.
 */
package ee.renteren.nativeapp

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The messages tab: the inbox (search, all/unread/archive, paging, pull to refresh) or, once a
 * conversation is open, its messages, menu and composer.
 */
@Composable
fun ChatScreen(
    session: ChatSession,
    language: String,
    modifier: Modifier = Modifier,
    openListing: (Int) -> Unit = {},
    openProfile: (Int) -> Unit = {},
) {
    // The State holder itself is passed down to the thread screen, so children such as
    // ChatDraftAssetChip read the newest value at the moment they run, not this snapshot.
    val holder = session.state.collectAsStateWithLifecycle()
    val state = holder.value
    // ChatWorkspaceCopy answers the list and menu labels and hands every other key to ChatCopy.
    val t = remember(language) { { key: String -> ChatWorkspaceCopy.text(language, key) } }
    // The first visit loads the inbox; a conversation opened from elsewhere is already loading.
    LaunchedEffect(session) { if (state.thread == null && !state.loading && state.inbox.isEmpty()) session.refresh() }
    // The quiet refresh keeps the inbox or the open conversation current while the tab is shown.
    LaunchedEffect(session) {
        // The loop ends only when the effect is cancelled, which happens when ChatScreen leaves
        // composition or the session instance changes; delay is the suspension point where
        // cancellation takes effect.
        while (true) {
            // 30 000 ms is 30 seconds, and the delay comes first, so the first quiet refresh runs
            // 30 seconds after the effect starts, not at once.
            delay(30_000)
            session.refresh(quiet = true)
        }
    }
    // Copying the thread into a local gives the else branch a non-null ChatThread to hand on.
    val thread = state.thread
    // The inbox gets only the snapshot, but the thread screen also gets the holder, which its
    // message content and draft chips read later.
    if (thread == null) ChatInbox(session, state, language, t, modifier)
    else ChatThreadScreen(session, holder, thread, language, t, modifier, openListing, openProfile)
}

/**
 * The opt-in is required because PullToRefreshBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatInbox(session: ChatSession, state: ChatState, language: String, t: (String) -> String, modifier: Modifier) {
    // The column stacks the header, search field, filter chips and optional error, and the list
    // takes all remaining height through weight(1f).
    Column(modifier.fillMaxSize().testTag("chat-inbox")) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(t("messages"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The button is disabled while a load runs, so repeated taps cannot start overlapping
            // refreshes.
            IconButton({ session.refresh() }, enabled = !state.loading) { Icon(Icons.Outlined.Refresh, t("refresh")) }
        }
        // The field is controlled: it shows state.query, so typed text only appears once
        // session.search stores it.
        OutlinedTextField(
            value = state.query,
            onValueChange = { session.search(it) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("chat-search"),
            placeholder = { Text(t("search_chats")) },
            leadingIcon = ChatScreenIcons.search,
            singleLine = true,
        )
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each filter string serves as the session filter value, the translation key and the
            // test tag suffix. A click reruns the search with the current query and the chosen
            // filter.
            listOf("all", "unread", "archive").forEach { filter ->
                FilterChip(
                    selected = state.filter == filter,
                    onClick = { session.search(state.query, filter) },
                    label = { Text(t(filter)) },
                    modifier = Modifier.testTag("chat-filter-$filter"),
                )
            }
        }
        // The error is a translation key, passed through t like every other label.
        state.error?.let { Text(t(it), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // The refresh spinner follows state.loading, so it stays up for any load, including one
        // started by the refresh button.
        PullToRefreshBox(isRefreshing = state.loading, onRefresh = { session.refresh() }, modifier = Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                // The empty message is hidden during a load, so it does not flash before results
                // arrive.
                if (!state.loading && state.inbox.isEmpty()) item {
                    // The order of the branches matters: a query beats the filter. For example,
                    // searching "sofa" under the unread filter with no hits shows no_results, not
                    // all_read.
                    val empty = when {
                        state.query.isNotEmpty() -> "no_results"
                        state.filter == "unread" -> "all_read"
                        state.filter == "archive" -> "archive_empty"
                        else -> "empty"
                    }
                    Text(t(empty), Modifier.padding(16.dp).testTag("chat-empty"), color = RenterenDesign.muted)
                }
                // Rows are keyed by conversation id, so their state stays with the right row
                // across refreshes and paging. A tap opens that conversation by id.
                items(state.inbox, key = { it.id }) { conversation -> ChatInboxRow(conversation, language, t) { session.open(conversation.id) } }
                // The more button appears only while the session reports more pages, and it is
                // disabled during a load.
                if (state.hasMore) item {
                    TextButton({ session.refresh(older = true) }, Modifier.fillMaxWidth().testTag("chat-more"), enabled = !state.loading) { Text(t("more_chats")) }
                }
            }
        }
    }
}

@Composable
private fun ChatInboxRow(conversation: ChatConversation, language: String, t: (String) -> String, open: () -> Unit) {
    // A conversation counts as unread if it has unread messages or was marked unread by hand.
    val unread = conversation.unread > 0 || conversation.manualUnread
    Row(
        Modifier.fillMaxWidth().clickable(onClick = open).padding(horizontal = 16.dp, vertical = 10.dp).testTag("chat-row-${conversation.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The peer avatar is used when present; an empty avatar falls back to the listing image.
        AsyncImage(
            model = conversation.avatar.ifEmpty { conversation.listingImage },
            contentDescription = null,
            modifier = Modifier.size(48.dp).clip(CircleShape).background(RenterenDesign.pale),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (conversation.pinned) Icon(Icons.Outlined.PushPin, t("pin"), Modifier.size(14.dp), tint = RenterenDesign.muted)
                Text(
                    conversation.peer, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                )
                // Only the first ten characters of updated are passed to catalogDate.
                Text(catalogDate(conversation.updated.take(10), language), style = MaterialTheme.typography.labelSmall, color = RenterenDesign.muted)
            }
            // The subtitle row is skipped whenever the title is empty, even if a price exists.
            if (conversation.title.isNotEmpty()) {
                // Empty parts are dropped before joining, so a title "Sofa" with no price shows
                // "Sofa" without a dangling separator.
                Text(
                    listOf(conversation.title, conversation.price).filter { it.isNotEmpty() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = RenterenDesign.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (conversation.hasAttachment) Icon(Icons.Outlined.AttachFile, t("attachment"), Modifier.size(14.dp), tint = RenterenDesign.muted)
                Text(conversation.preview, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (conversation.blocked) ChatScreenIcons.block()
                // The badge shows the count when it is positive. A conversation marked unread by
                // hand with a zero count gets an empty badge.
                if (unread) Badge { Text(if (conversation.unread > 0) "${conversation.unread}" else "") }
            }
        }
    }
}

/**
 * The opt-in is needed for combinedClickable, which provides the long press that opens the report
 * dialog.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatThreadScreen(
    session: ChatSession,
    holder: State<ChatState>,
    thread: ChatThread,
    language: String,
    t: (String) -> String,
    modifier: Modifier,
    openListing: (Int) -> Unit,
    openProfile: (Int) -> Unit,
) {
    val state = holder.value
    val conversation = thread.conversation
    // The flag drives the overflow menu; each entry sets it back to false before acting.
    var menu by remember { mutableStateOf(false) }
    // Holds the id of the message being reported; null means no report dialog is shown.
    var reporting by remember { mutableStateOf<Long?>(null) }
    val context = LocalContext.current
    // The scope is tied to this composition, so a photo read still running when the screen leaves
    // is cancelled.
    val scope = rememberCoroutineScope()
    // A cancelled pick gives null; the picked photo is read off the main thread, and one that
    // cannot be read is dropped.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // Any exception from reading the photo turns into null and the photo is skipped; only
            // readable bytes reach session.photo.
            runCatching { withContext(Dispatchers.IO) { readPhotoBytes(context, uri) } }.getOrNull()?.let(session::photo)
        }
    }
    // System back closes the conversation and returns to the inbox instead of leaving the tab, for
    // as long as the thread screen is shown.
    BackHandler { session.close() }
    // Every newly shown page of messages sends its read receipt.
    LaunchedEffect(thread) { session.acknowledge() }
    Column(modifier.fillMaxSize().testTag("chat-thread")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow calls the same session.close as the system back gesture.
            IconButton(session::close, Modifier.testTag("chat-back")) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("back_chats")) }
            Column(Modifier.weight(1f)) {
                Text(conversation.peer, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1)
                if (conversation.title.isNotEmpty()) {
                    Text(conversation.title, style = MaterialTheme.typography.bodySmall, color = RenterenDesign.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            IconButton({ session.refresh() }, enabled = !state.loading) { Icon(Icons.Outlined.Refresh, t("refresh")) }
            Box {
                // The menu cannot be opened while a manage action runs, which stops a second pin,
                // archive or block request from starting.
                IconButton({ menu = true }, Modifier.testTag("chat-menu"), enabled = !state.managing) { Icon(Icons.Outlined.MoreVert, t("menu")) }
                DropdownMenu(menu, { menu = false }) {
                    // The local helper closes the menu before handing the action and its new value
                    // to session.manage.
                    fun manage(action: String, enabled: Boolean) {
                        menu = false
                        session.manage(action, enabled)
                    }
                    // The profile and listing entries appear only for positive ids, so a
                    // conversation without a peer or listing offers neither.
                    if (conversation.peerId > 0) DropdownMenuItem({ Text(t("profile")) }, { menu = false; openProfile(conversation.peerId) })
                    if (conversation.listingId > 0) DropdownMenuItem({ Text(t("listing")) }, { menu = false; openListing(conversation.listingId) })
                    // The pin entry always requests the opposite of the current pinned flag.
                    DropdownMenuItem(
                        { Text(t(if (conversation.pinned) "unpin" else "pin")) }, { manage("pin", !conversation.pinned) },
                        leadingIcon = { Icon(Icons.Outlined.PushPin, null) },
                    )
                    // Mark unread only ever sends true; no entry in this menu clears it.
                    DropdownMenuItem({ Text(t("mark_unread")) }, { manage("unread", true) }, Modifier.testTag("chat-unread"))
                    // takeUnless drops the hint once the conversation is archived, so the restore
                    // entry shows only its label.
                    DropdownMenuItem(
                        { ChatMenuText(t(if (conversation.archived) "restore_chat" else "archive_chat"), t("archive_hint").takeUnless { conversation.archived }) },
                        { manage("archive", !conversation.archived) },
                        Modifier.testTag("chat-archive"),
                        leadingIcon = ChatScreenIcons.archive,
                    )
                    // The official support conversation can never be blocked.
                    if (!conversation.officialSupport) DropdownMenuItem(
                        { ChatMenuText(t(if (conversation.blocked) "unblock" else "block"), t("block_hint").takeUnless { conversation.blocked }) },
                        { manage("block", !conversation.blocked) },
                        Modifier.testTag("chat-block"),
                        leadingIcon = ChatScreenIcons.block,
                    )
                }
            }
        }
        // A single bar covers both loading and managing, so either one shows progress under the
        // header.
        if (state.loading || state.managing) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(t(it), Modifier.padding(horizontal = 16.dp).testTag("chat-error"), color = MaterialTheme.colorScheme.error) }
        // A notice is a translation key shown in the success colour, beneath any error.
        state.notice?.let { Text(t(it), Modifier.padding(horizontal = 16.dp), color = RenterenDesign.success) }
        // Newest message first, drawn from the bottom up; earlier pages load at the top. A new
        // newest message (the thread opened, or a send) is scrolled into view.
        val list = rememberLazyListState()
        // Only the first message id is the key, so loading older pages that leave the newest
        // message unchanged does not scroll back to it.
        LaunchedEffect(thread.messages.firstOrNull()?.id) { list.scrollToItem(0) }
        // With reverseLayout, item 0 sits at the bottom, and the bottom arrangement keeps a short
        // thread against the composer.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().testTag("chat-messages"),
            list,
            reverseLayout = true,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
        ) {
            // The content lambda is built once per message, thread and language; t needs no key of
            // its own because it changes only with language.
            items(thread.messages, key = { it.id }) { message ->
                val content = remember(message, thread, language) { ChatMessageContent(message, t, thread, language, session, holder) }
                // Own messages align to the end edge and the peer's to the start edge.
                Box(Modifier.fillMaxWidth(), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    // Long press opens the report dialog only when the thread allows reports and
                    // the message is reportable; the plain click does nothing.
                    Surface(
                        Modifier.widthIn(max = 320.dp).testTag("chat-message-${message.id}").combinedClickable(
                            enabled = thread.canReport && message.reportable,
                            onClick = {},
                            onLongClick = { reporting = message.id },
                        ),
                        shape = MaterialTheme.shapes.medium,
                        color = if (message.mine) RenterenDesign.pale else RenterenDesign.canvas,
                    ) { content() }
                }
            }
            // The older button is the last item, which the reversed layout places at the top of
            // the list.
            if (thread.hasMore) item {
                TextButton({ session.refresh(older = true) }, Modifier.fillMaxWidth().testTag("chat-older"), enabled = !state.loading) { Text(t("more")) }
            }
        }
        // A conversation that cannot be written to shows a closed note instead of the composer.
        if (!conversation.canSend) {
            Text(t("closed"), Modifier.padding(16.dp), color = RenterenDesign.muted)
        } else {
            Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (state.assets.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Called directly: a class standing for a composable lambda has no bridge for
                    // the erased invoke, so it cannot be handed over as the lambda itself.
                    val chip = ChatDraftAssetChip(state.assets, session, holder, t)
                    // Items are counted by index and keyed by asset id, and each draws its chip
                    // with the item scope.
                    items(state.assets.size, { state.assets[it].id }) { index -> chip(this, index) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Adding a photo is blocked during an upload or a send, and at eight draft
                    // assets, so this button cannot add a ninth.
                    IconButton(
                        { picker.launch("image/*") }, Modifier.testTag("chat-photo"),
                        enabled = !state.uploading && !state.sending && state.assets.size < 8,
                    ) {
                        // The spinner takes the icon's place while an upload runs.
                        if (state.uploading) CircularProgressIndicator(Modifier.size(20.dp)) else Icon(Icons.Outlined.AddPhotoAlternate, t("photo"))
                    }
                    // The draft is controlled by state.draft, and every edit goes to
                    // session.draft.
                    OutlinedTextField(
                        value = state.draft,
                        onValueChange = session::draft,
                        modifier = Modifier.weight(1f).testTag("chat-draft"),
                        placeholder = { Text(t("placeholder")) },
                        maxLines = 5,
                    )
                    // Send needs both flags idle and either non-blank text or an asset. A draft of
                    // only spaces with no photos stays disabled, but photos alone can be sent.
                    IconButton(
                        session::send, Modifier.testTag("chat-send"),
                        enabled = !state.sending && !state.uploading && (state.draft.isNotBlank() || state.assets.isNotEmpty()),
                    ) { Icon(Icons.AutoMirrored.Outlined.Send, t("send")) }
                }
            }
        }
    }
    // reason and note are remembered inside this block, so they leave composition when reporting
    // becomes null and reset to spam and empty for the next report.
    reporting?.let { id ->
        var reason by remember { mutableStateOf("spam") }
        var note by remember { mutableStateOf("") }
        // Confirm sends the message id, reason and note to session.report and closes the dialog;
        // dismissing or tapping outside closes it without sending.
        AlertDialog(
            onDismissRequest = { reporting = null },
            title = { Text(t("report")) },
            text = {
                Column {
                    Text(t("reason"), style = MaterialTheme.typography.labelLarge)
                    // Each reason value is also its translation key and the value sent with the
                    // report.
                    listOf("spam", "fraud", "abuse", "other").forEach { value ->
                        Row(Modifier.fillMaxWidth().clickable { reason = value }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(reason == value, { reason = value })
                            Text(t(value))
                        }
                    }
                    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text(t("note")) })
                }
            },
            confirmButton = { TextButton({ session.report(id, reason, note); reporting = null }) { Text(t("send")) } },
            dismissButton = { TextButton({ reporting = null }) { Text(t("dismiss")) } },
        )
    }
}

/**
 * Shows a menu label with an optional muted hint under it; a null hint draws only the label.
 */
@Composable
private fun ChatMenuText(label: String, hint: String?) {
    Column {
        Text(label)
        if (hint != null) Text(hint, style = MaterialTheme.typography.bodySmall, color = RenterenDesign.muted)
    }
}

/**
 * The deal agreement ("Safe purchase"): state, deadline, quote and the decisions the agreement
 * offers now, each confirmed in a dialog; an offer also sets the buyer's fee share and who pays
 * delivery.
 */
@Composable
fun AgreementCard(
    agreement: DealAgreement,
    language: String,
    deciding: Boolean,
    onDecide: (DealAgreement, String, Int, String) -> Unit,
) {
    // These labels come straight from ChatCopy, not from the workspace copy used by the chat
    // screen.
    val t = { key: String -> ChatCopy.text(language, key) }
    // The pending confirmation is keyed on the agreement, so a changed agreement closes any open
    // dialog.
    var confirming by remember(agreement) { mutableStateOf<String?>(null) }
    val expired = agreement.expired()
    // A missing quote key counts as zero cents.
    val quote = { key: String -> agreement.quote[key] ?: 0L }
    Column(Modifier.fillMaxWidth().testTag("agreement-${agreement.id}"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t("agreement"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
            if (agreement.test) {
                Surface(color = RenterenDesign.lavender, shape = MaterialTheme.shapes.extraSmall) {
                    Text(t("test"), Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // A quantity above one is appended, for example "Chair × 3"; a single item shows only the
        // title.
        Text(if (agreement.quantity > 1) "${agreement.title} × ${agreement.quantity}" else agreement.title)
        // An expired agreement shows expired in place of its stored state.
        Text(t(if (expired) "expired" else agreement.state), Modifier.testTag("agreement-state"), color = RenterenDesign.action, fontWeight = FontWeight.SemiBold)
        // The deadline line appears only for live states, and never once the agreement has
        // expired.
        if (!expired && agreement.state in setOf("requested", "offered", "accepted")) {
            // The deadline is kept on the elapsed clock; shown as wall-clock time.
            val until = remember(agreement) {
                // The wall time is now plus the elapsed time left. For example, a deadline 600 000
                // ms ahead on the elapsed clock shows the time ten minutes from now. It is
                // remembered per agreement, so recomposition does not recompute it.
                SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(System.currentTimeMillis() + agreement.deadlineElapsed - SystemClock.elapsedRealtime()))
            }
            Text("${t("until")} $until", style = MaterialTheme.typography.bodySmall, color = RenterenDesign.muted)
        }
        if (agreement.deliveryAddress.isNotEmpty()) Text("${t("delivery")}: ${agreement.deliveryAddress}", style = MaterialTheme.typography.bodySmall)
        Text(t("terms"), style = MaterialTheme.typography.labelLarge)
        // Each pair maps a label key to a quote key. A row is shown only when its amount is
        // non-zero, except goods, which always shows, so a zero fee_cents hides the fee row.
        listOf(
            "goods" to "goods_cents", "delivery" to "delivery_cents", "fee" to "fee_cents",
            "buyer_fee" to "buyer_fee_cents", "seller_fee" to "seller_fee_cents",
            "buyer_delivery" to "buyer_delivery_cents", "seller_delivery" to "seller_delivery_cents",
            "buyer_total" to "total_cents", "seller_total" to "seller_cents",
        ).forEach { (label, key) ->
            if (key == "goods_cents" || quote(key) != 0L) {
                Row(Modifier.fillMaxWidth()) {
                    Text(t(label), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Amounts are in cents and chatMoney formats them for the language.
                    Text(chatMoney(quote(key), language), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // The payer row appears only when delivery has a cost.
        if (quote("delivery_cents") != 0L) {
            Row(Modifier.fillMaxWidth()) {
                Text(t("delivery_payer"), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // Seller is shown when the seller's delivery share is non-zero; otherwise buyer.
                Text(t(if (quote("seller_delivery_cents") != 0L) "seller" else "buyer"), style = MaterialTheme.typography.bodySmall)
            }
        }
        // These states get a note saying the payment step is pending.
        if (agreement.state in setOf("ready", "creating", "paid", "uncertain")) {
            Text(t("native_payment_pending"), style = MaterialTheme.typography.bodySmall, color = RenterenDesign.muted)
        }
        val available = agreement.availableActions()
        // Buttons follow a fixed order and appear only for actions the agreement offers now. Offer
        // and accept are filled, the rest outlined, and all are disabled while a decision runs.
        listOf("offer", "accept", "revise", "decline", "cancel").filter { it in available }.forEach { action ->
            val modifier = Modifier.fillMaxWidth().testTag("agreement-$action")
            // A tap only sets confirming; nothing is decided until the dialog is confirmed.
            if (action == "offer" || action == "accept") Button({ confirming = action }, modifier, enabled = !deciding) { Text(t(action)) }
            else OutlinedButton({ confirming = action }, modifier, enabled = !deciding) { Text(t(action)) }
        }
    }
    // percent and payer live inside this block, so each opening of the dialog starts from 100% and
    // buyer.
    confirming?.let { action ->
        var percent by remember { mutableIntStateOf(100) }
        var payer by remember { mutableStateOf("buyer") }
        // Confirm passes percent and payer for every action, so actions other than offer send the
        // defaults 100 and buyer.
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text(t(action)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (action == "offer") {
                        Text("${t("buyer_fee")}: $percent%")
                        // steps = 9 gives eleven stops, 0, 10, up to 100, and the value is rounded
                        // to an Int.
                        Slider(percent.toFloat(), { percent = it.roundToInt() }, valueRange = 0f..100f, steps = 9)
                        Text(t("delivery_payer"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf("buyer", "seller").forEach { FilterChip(payer == it, { payer = it }, { Text(t(it)) }) }
                        }
                    }
                    // Offer and accept also show the no_charge note.
                    if (action == "offer" || action == "accept") Text(t("no_charge"), style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton({ confirming = null; onDecide(agreement, action, percent, payer) }, Modifier.testTag("agreement-confirm")) { Text(t("confirm")) }
            },
            dismissButton = { TextButton({ confirming = null }) { Text(t("dismiss")) } },
        )
    }
}

/** Hands a confirmed agreement decision to the session. */
internal class ChatScreenAgreementDecision(private val session: ChatSession) : (DealAgreement, String, Int, String) -> Unit {
    /**
     * Forwards all four values to session.decide unchanged.
     */
    override fun invoke(agreement: DealAgreement, action: String, buyerPercent: Int, deliveryPayer: String) =
        session.decide(agreement, action, buyerPercent, deliveryPayer)
}

/** A photo of a message, fetched through the session; another file shows as an attachment line. */
@Composable
internal fun PrivateChatAsset(asset: ChatAsset, session: ChatSession, t: (String) -> String) {
    // Files that are not images return early and show only a line with their name.
    if (!asset.mime.startsWith("image/")) {
        Text("${t("attachment")} · ${asset.name}", style = MaterialTheme.typography.bodySmall, color = RenterenDesign.muted)
        return
    }
    // The loaded bytes and the failure flag reset when the asset id changes.
    var bytes by remember(asset.id) { mutableStateOf<ByteArray?>(null) }
    var failed by remember(asset.id) { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    // The effect reruns when the asset id changes or retry is incremented.
    LaunchedEffect(asset.id, retry) {
        // The failure flag is cleared first, so a retry shows progress again instead of the retry
        // button.
        failed = false
        try {
            bytes = session.image(asset.id)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition or restarting the effect is not
            // shown as a failure.
            throw error
        } catch (error: Exception) {
            failed = true
        }
    }
    when {
        // Incrementing retry restarts the load effect.
        failed -> TextButton({ retry++ }) { Text(t("refresh")) }
        // The bar shows until the bytes arrive.
        bytes == null -> LinearProgressIndicator(Modifier.width(160.dp))
        else -> AsyncImage(
            model = bytes,
            contentDescription = asset.name,
            modifier = Modifier.widthIn(max = 240.dp).heightIn(max = 240.dp).testTag("chat-image-${asset.id}"),
            contentScale = ContentScale.Fit,
        )
    }
}

/** Removes a draft photo from the composer. */
internal class ChatScreenChipClick(private val session: ChatSession, private val draft: ChatAsset) : () -> Unit {
    /**
     * The draft asset is removed by its id.
     */
    override fun invoke() = session.removeAsset(draft.id)
}

/**
 * The chip label is the asset name, kept to one line.
 */
internal fun ChatScreenChipLabel(draft: ChatAsset): @Composable () -> Unit = { Text(draft.name, maxLines = 1) }

/**
 * The close icon's description is the translated remove key.
 */
internal fun ChatScreenChipIcon(t: (String) -> String): @Composable () -> Unit = { Icon(Icons.Outlined.Close, t("remove")) }
