/*
 * Renders the seller's own listings from the state that a MyListingsSession publishes, and sends
 * every user intent back to that session: filter, search, sort, view, selection, paging, reload
 * and confirmed operations. The composables here read the state flow and keep only small local UI
 * state: the typed query, open menus, the listing shown in the details sheet, and a pending
 * operation with its ids. Results come back as a new state emission, not as return values. A
 * card's menu choice goes through one router that opens the sheet, navigates, or stores a pending
 * operation; the operation reaches session.action only after the confirmation dialog is accepted.
 * Two screen variants share this flow: a full one with counts, photo cards, bulk publishing and a
 * metrics sheet, and a plainer one with text cards and bulk pause and delete.
 */
package ee.renteren.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PauseCircleOutline
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The seller's own listings: search with sort and view toggle, status tabs with their counts,
 * cards with their menus, bulk publishing, the details sheet and the confirmation of an operation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyListingsScreen(
    session: MyListingsSession,
    language: String,
    modifier: Modifier = Modifier,
    back: () -> Unit,
    create: () -> Unit,
    edit: (Int) -> Unit,
    open: (Int) -> Unit,
    messages: () -> Unit
) {
    // Collected as a State object rather than a delegated value, so the helpers below can read
    // state.value when clicked instead of the snapshot s taken during this composition.
    val state = session.state.collectAsState()
    val s = state.value
    // Remembered per language, so the same lookup lambda is reused across recompositions and
    // handed to the child composables; a language change builds a new one.
    val t: (String) -> String = remember(language) { { MyListingsCopy.text(language, it) } }
    // The text being typed, kept apart from the applied s.query. It survives configuration changes
    // and reaches the session only on search, on clearing, or with a tab or sort change. It is
    // seeded from s.query only when first created.
    val query = rememberSaveable { mutableStateOf(s.query) }
    val sortOpen = remember { mutableStateOf(false) }
    // Listing shown in the bottom sheet; null hides it. Set by a card's "details" operation and
    // cleared by dismissing the sheet or by its buttons.
    val details = remember { mutableStateOf<OwnListing?>(null) }
    // Operation waiting for confirmation, as its name and the ids it applies to; non-null shows
    // the dialog at the end of this function. A single card stores one id, the selection bar the
    // whole selection.
    val pending = remember { mutableStateOf<Pair<String, Set<Int>>?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Most controls need both flags clear. The back, add, tab and sort buttons check only busy, so
    // they stay usable during a plain read.
    val enabled = !s.busy && !s.loading
    // Entering the screen reads the list afresh unless a read or write is already running.
    LaunchedEffect(session) { if (!s.loading && !s.busy) session.load() }
    // The handler is always enabled, so a system back press is always consumed here; while busy,
    // backOrDeselect does nothing and the screen stays.
    BackHandler { backOrDeselect(session, back, state) }
    Column(modifier.fillMaxSize().imePadding().testTag("my-listings")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Same route as the system back: it leaves selection mode first and navigates back
            // only when not selecting.
            IconButton(onClick = { backOrDeselect(session, back, state) }, modifier = Modifier.testTag("profile-back"), enabled = !s.busy) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, UiCopy.text(language, "back"))
            }
            Column(Modifier.weight(1f)) {
                Text(t("title"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(t("intro"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = create, modifier = Modifier.testTag("editor-open"), enabled = !s.busy) {
                Icon(Icons.Outlined.Add, t("add"), tint = RenterenDesign.action)
            }
        }
        // A thin bar for either a read or a write; the grid stays in place below it, so rows
        // remain visible while loading.
        if (s.loading || s.busy) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        // Two fixed columns in grid mode, one in list mode. Every header, message and footer item
        // spans maxLineSpan, so it takes a whole line in either mode, and only listing cards share
        // a line.
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (s.grid) 2 else 1),
            modifier = Modifier.weight(1f).testTag("my-listings-grid"),
            contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header items carry string keys and cards their listing id, so scroll position and
            // item state follow the same entries across recompositions and page appends.
            item("search", span = { GridItemSpan(maxLineSpan) }) {
                MyListingsSearchBar(keyboard, session, query, state, t, sortOpen, language)
            }
            item("tabs", span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(Modifier.testTag("my-status-tabs"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip key is both the filter value sent to the session and the copy key
                    // for its label. A tab click also applies whatever is typed in the field, even
                    // if search was never pressed. With a count, a label reads like "Active · 12";
                    // a filter missing from s.counts shows the bare label.
                    items(listOf("all", "active", "moderation", "waiting_payment", "sold", "archive")) { filter ->
                        FilterChip(
                            selected = s.filter == filter,
                            onClick = { session.select(filter = filter, query = query.value) },
                            label = { Text(s.counts[filter]?.let { "${t(filter)} · $it" } ?: t(filter)) },
                            enabled = !s.busy,
                            modifier = Modifier.testTag("my-status-$filter")
                        )
                    }
                }
            }
            // Shown only in selection mode, which the sort menu's page-selection item enters and
            // the bar's close button or back leaves.
            if (s.selecting) item("selection", span = { GridItemSpan(maxLineSpan) }) {
                selectionBar(session, enabled, t, state, pending)
            }
            s.error?.let { error ->
                item("error", span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        // Prefers the session's message; otherwise the error value itself is used
                        // as a copy key.
                        Text(s.message ?: t(error), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("my-error"))
                        // Retry calls load without the append flag and is disabled during any read
                        // or write.
                        TextButton(onClick = { session.load() }, enabled = enabled) { Text(UiCopy.text(language, "retry")) }
                    }
                }
            }
            if (s.notice) item("notice", span = { GridItemSpan(maxLineSpan) }) {
                Text(ProfileCopy.text(language, "saved"), color = RenterenDesign.success, style = MaterialTheme.typography.labelMedium)
            }
            // Appears only after at least one page has loaded. With 20 loaded rows of 57 in total,
            // it reads the "shown" text, 20, the "of" text and 57.
            if (s.page > 0) item("shown", span = { GridItemSpan(maxLineSpan) }) {
                Text("${t("shown")} ${s.rows.size} ${t("of")} ${s.total}", color = RenterenDesign.muted, style = MaterialTheme.typography.labelMedium)
            }
            // Each card reports its chosen menu operation through the action router, which picks
            // the sheet, navigation or the confirmation dialog for that row.
            gridItems(s.rows, key = { it.id }) { row ->
                OwnListingCard(
                    row, s.grid, language, enabled, s.selecting, row.id in s.selected,
                    { session.toggle(row.id) }, { open(row.id) }
                ) { operation -> details.action(open, edit, pending, row, operation) }
            }
            // Hidden while loading or while an error is shown, so an empty first read does not
            // flash the empty message.
            if (s.rows.isEmpty() && !s.loading && s.error == null) item("empty", span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The heading depends on the applied s.query, not on text still sitting in the
                    // field.
                    Text(t(if (s.query.isBlank()) "empty" else "noMatch"), fontWeight = FontWeight.SemiBold)
                    // Body text: an applied query gives "try"; without one, the all tab gives
                    // "emptyAll" and any status tab gives "emptyStatus".
                    Text(
                        t(if (s.query.isNotBlank()) "try" else if (s.filter == "all") "emptyAll" else "emptyStatus"),
                        color = RenterenDesign.muted, style = MaterialTheme.typography.bodyMedium
                    )
                    // Offered only when something narrows the list. The label is "reset" when a
                    // query is applied and "showAll" when only a status tab is.
                    if (s.query.isNotBlank() || s.filter != "all") TextButton(onClick = { resetFilters(session, query) }) {
                        Text(t(if (s.query.isNotBlank()) "reset" else "showAll"))
                    }
                }
            }
            // s.more comes from the session; this button appends the next page rather than
            // replacing rows.
            if (s.more) item("more", span = { GridItemSpan(maxLineSpan) }) { moreButtonItem(session, enabled, language) }
        }
    }
    // The pair is split into the operation name and its id set; every way out of the dialog clears
    // pending.
    pending.value?.let { (operation, ids) ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = { confirmButton(session, operation, ids, enabled, pending, t) },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text(t("cancel")) } },
            title = { questionText(t, operation) },
            text = { noteText(t, operation, ids) }
        )
    }
    // The sheet gets a mapper from the listing to its id for edit, plus the messages callback;
    // both buttons close the sheet before calling out.
    details.value?.let { row ->
        ModalBottomSheet(onDismissRequest = { details.value = null }, containerColor = Color.White) {
            DetailSheet(row, t, language, { edit(it.id) }, messages, details)
        }
    }
}

/**
 * A plainer version of the screen: status chips, search, sort, text cards with edit, details and
 * pause, and a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyListingsSimpleScreen(
    session: MyListingsSession,
    language: String,
    modifier: Modifier = Modifier,
    back: () -> Unit,
    create: () -> Unit,
    edit: (Int) -> Unit,
    open: (Int) -> Unit,
    messages: () -> Unit
) {
    // Unlike the full screen, this reads the state through a delegate, so s and the lambdas below
    // see the value from the latest composition.
    val s by session.state.collectAsState()
    val t: (String) -> String = { MyListingsCopy.text(language, it) }
    // Typed text, seeded once from the applied query. It reaches the session only on the keyboard
    // search, on a tab or sort change, or through the clear button.
    var query by rememberSaveable { mutableStateOf(s.query) }
    var sortOpen by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf<OwnListing?>(null) }
    // Confirmation for a bulk or single action: action name and the listing ids it applies to.
    var pending by remember { mutableStateOf<Pair<String, Set<Int>>?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Disables card clicks, edit, pause and confirm during any read or write. Tabs, search and
    // sort take no enabled flag in this variant.
    val enabled = !s.busy && !s.loading
    // Reload the list when coming back to an already loaded screen.
    LaunchedEffect(Unit) {
        // Guarded by page > 0, so a first visit with nothing loaded does not load here. Keyed on
        // Unit, the effect runs once per entry into composition.
        if (s.page > 0 && !s.loading && !s.busy) session.load()
    }
    BackHandler {
        // There is no busy check here: back leaves selection mode or navigates even while a write
        // runs.
        if (s.selecting) session.selection() else back()
    }
    Column(modifier.fillMaxSize().imePadding().testTag("my-listings")) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigates straight back, without the selection check that the system back applies.
            IconButton(onClick = back, modifier = Modifier.testTag("profile-back"), enabled = !s.busy) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, UiCopy.text(language, "back"))
            }
            Text(
                t("title"),
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            IconButton(onClick = create, modifier = Modifier.testTag("editor-open"), enabled = !s.busy) {
                Icon(Icons.Outlined.Add, t("add"), tint = RenterenDesign.action)
            }
        }
        if (s.loading || s.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (s.grid) 2 else 1),
            modifier = Modifier.weight(1f).testTag("my-listings-grid"),
            contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item("tabs", span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(
                    Modifier.testTag("my-status-tabs"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Chips show no counts in this variant. A chip click applies the typed query
                    // together with the new status.
                    items(listOf("all", "active", "moderation", "waiting_payment", "sold", "archive")) { status ->
                        FilterChip(
                            selected = s.filter == status,
                            onClick = { session.select(filter = status, query = query) },
                            label = { Text(t(status)) },
                            modifier = Modifier.testTag("my-status-$status")
                        )
                    }
                }
            }
            item("search", span = { GridItemSpan(maxLineSpan) }) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The field only edits local text; the list changes when the keyboard's search
                    // action hides the keyboard and sends the text.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f).testTag("my-listings-search"),
                        singleLine = true,
                        placeholder = { Text(UiCopy.text(language, "search")) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            keyboard?.hide()
                            session.select(query = query)
                        })
                    )
                    Box {
                        TextButton(onClick = { sortOpen = true }, modifier = Modifier.testTag("my-listings-sort")) {
                            Text(t("sort"))
                        }
                        DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                            // The four sort keys are sent unchanged, each with the typed query,
                            // and the menu closes before the call.
                            listOf("recent", "cheap", "expensive", "views").forEach { sort ->
                                DropdownMenuItem(
                                    text = { Text(t(sort)) },
                                    onClick = {
                                        sortOpen = false
                                        session.select(query = query, sort = sort)
                                    }
                                )
                            }
                        }
                    }
                }
            }
            if (s.selecting) {
                item("selection", span = { GridItemSpan(maxLineSpan) }) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A plain count of selected ids. Pause and delete stay disabled until at
                        // least one id is selected.
                        Text("${t("selected")} ${s.selected.size}", Modifier.weight(1f))
                        // Both bulk buttons copy the current selection set into pending, so the
                        // dialog acts on the ids that were selected at click time.
                        TextButton(
                            onClick = { pending = "pause" to s.selected },
                            enabled = enabled && s.selected.isNotEmpty()
                        ) { Text(t("pause")) }
                        TextButton(
                            onClick = { pending = "delete" to s.selected },
                            enabled = enabled && s.selected.isNotEmpty()
                        ) { Text(t("delete")) }
                        TextButton(onClick = { session.selection() }, enabled = enabled) { Text(t("cancel")) }
                    }
                }
            }
            if (s.error != null) {
                item("error", span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        // Shows the error value itself, without the copy lookup or session message
                        // that the full screen uses.
                        Text(s.error ?: "", color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = { session.load() }) { Text(UiCopy.text(language, "retry")) }
                    }
                }
            }
            if (s.notice) {
                item("notice", span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        ProfileCopy.text(language, "saved"),
                        color = RenterenDesign.success,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            if (s.page > 0) {
                item("total", span = { GridItemSpan(maxLineSpan) }) {
                    // Shown only once a page is loaded, as the "total" label followed by s.total.
                    Text("${t("total")}: ${s.total}", style = MaterialTheme.typography.labelMedium)
                }
            }
            // A card click toggles its id in selection mode and opens the listing otherwise. The
            // details button has no enabled flag, unlike edit and pause.
            gridItems(s.rows, key = { it.id }) { listing ->
                Card(
                    onClick = { if (s.selecting) session.toggle(listing.id) else open(listing.id) },
                    enabled = enabled,
                    modifier = Modifier.testTag("my-listing-${listing.id}")
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(listing.title, style = MaterialTheme.typography.titleSmall)
                        Row {
                            TextButton(onClick = { edit(listing.id) }, enabled = enabled) {
                                Text(MyListingsCopy.text(language, "edit"))
                            }
                            TextButton(onClick = { details = listing }) {
                                Text(MyListingsCopy.text(language, "details"))
                            }
                            // A single pause goes through the same dialog as the bulk one, with a
                            // one-element id set.
                            TextButton(onClick = { pending = "pause" to setOf(listing.id) }, enabled = enabled) {
                                Text(MyListingsCopy.text(language, "pause"))
                            }
                        }
                    }
                }
            }
            if (s.rows.isEmpty() && !s.loading && s.error == null) {
                item("empty", span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        Text(t("empty"))
                        // Checks the local field text, not the applied query, so the button also
                        // shows for text that was typed but never searched.
                        if (query.isNotBlank()) {
                            // Clears the field and applies an empty query in one step.
                            TextButton(onClick = {
                                query = ""
                                session.select(query = "")
                            }) { Text(t("clear")) }
                        }
                    }
                }
            }
            if (s.more) {
                item("more", span = { GridItemSpan(maxLineSpan) }) {
                    // Appends the next page.
                    TextButton(onClick = { session.load(true) }, enabled = enabled) {
                        Text(UiCopy.text(language, "more"))
                    }
                }
            }
        }
    }
    // Delete keeps its own name as the label, so its dialog uses "delete" and "deleteNote" and
    // confirms with "delete".
    pending?.let { (action, ids) ->
        // "pause" is shown to the user as "unpublish".
        val label = if (action == "pause") "unpublish" else action
        // Title and body use the mapped label, the confirm button the raw action: "pause" shows
        // "unpublish" and "unpublishNote" but confirms with "pause". The count is appended
        // only for more than one id, e.g. 3 ids give " (3)".
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pending = null
                        session.action(action, ids)
                    },
                    enabled = enabled
                ) { Text(t(action)) }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text(t("cancel")) } },
            title = { Text(t(label)) },
            text = { Text(t("${label}Note") + if (ids.size > 1) " (${ids.size})" else "") }
        )
    }
    // This sheet offers messages and edit for every listing, closing itself before it navigates.
    details?.let { listing ->
        ModalBottomSheet(onDismissRequest = { details = null }, containerColor = Color.White) {
            Column(Modifier.padding(16.dp)) {
                Text(listing.title, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = {
                    details = null
                    messages()
                }) { Text(t("messages")) }
                TextButton(onClick = {
                    details = null
                    edit(listing.id)
                }) { Text(UiCopy.text(language, "edit")) }
            }
        }
    }
}

// Action row of the listings screen: the sort button with its dropdown menu, then the view button.
@Composable
private fun MyListingsActions(
    session: MyListingsSession,
    state: State<MyListingsState>,
    sortOpen: MutableState<Boolean>,
    t: (String) -> String,
    query: MutableState<String>,
    language: String,
) {
    // Sits in the search field's trailing slot. Both buttons are disabled while busy but stay
    // enabled during a plain read.
    Row(
        verticalAlignment = Alignment.Top,
    ) {
            // The Box anchors the dropdown to the sort button. sortOpen is shared with the caller
            // so the menu items can close it.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    modifier = Modifier.testTag("my-sort"),
                    enabled = !state.value.busy,
                    onClick = { sortOpen.value = true },
                ) {
                    Icon(Icons.Outlined.Sort, t("sort"))
                }
                DropdownMenu(expanded = sortOpen.value, onDismissRequest = { sortOpen.value = false }) {
                    SortMenuContent(session, query, t, sortOpen, state, language)
                }
            }
        // Flips the layout through the session, so the grid flag lives in session state rather
        // than here.
        IconButton(modifier = Modifier.testTag("my-view"), enabled = !state.value.busy, onClick = { toggleView(session, state) }) { ViewToggleIcon(t, state) }
    }
}

// Content of the sort dropdown: sort keys, refresh and, when any row can be published, page selection.
@Composable
internal fun ColumnScope.SortMenuContent(
    session: MyListingsSession,
    queryState: MutableState<String>,
    t: (String) -> String,
    sortOpenState: MutableState<Boolean>,
    state: State<MyListingsState>,
    language: String,
) {
    // The "views" key takes its label from "viewsSort"; the plain "views" text labels the view
    // counter on cards and in the sheet. Choosing a sort closes the menu first and also applies
    // the typed query.
    listOf("recent", "cheap", "expensive", "views").forEach { key ->
        DropdownMenuItem(
            text = { Text(t(if (key == "views") "viewsSort" else key)) },
            onClick = {
                sortOpenState.value = false
                session.select(query = queryState.value, sort = key)
            },
            leadingIcon = {
                // Marks the sort that is currently applied.
                if (state.value.sort == key) {
                    Icon(Icons.Outlined.Check, contentDescription = null)
                }
            },
        )
    }
    HorizontalDivider()
    // Refresh calls load without the append flag, unlike the more button.
    DropdownMenuItem(
        text = { Text(ProfileCopy.text(language, "refresh")) },
        onClick = {
            sortOpenState.value = false
            session.load()
        },
        leadingIcon = { Icon(Icons.Outlined.Refresh, contentDescription = null) },
    )
    // Offered only when at least one loaded row can be published. This is the same condition that
    // shows a checkbox on a card, so with none there would be nothing to tick.
    if (state.value.rows.any { it.actions.contains("publish") }) {
        DropdownMenuItem(
            text = { Text(t("selectPage")) },
            onClick = {
                sortOpenState.value = false
                session.selection()
            },
            leadingIcon = { Icon(Icons.Outlined.CheckBox, contentDescription = null) },
        )
    }
}

// Switches between grid and list layout.
internal fun toggleView(
    session: MyListingsSession,
    state: State<MyListingsState>,
) {
    // Sends the opposite of the current grid flag, read when clicked: in grid mode it sends false,
    // in list mode true.
    session.view(!state.value.grid)
}

// Icon of the layout toggle; shows the layout that a click switches to.
@Composable
internal fun ViewToggleIcon(
    t: (String) -> String,
    state: State<MyListingsState>,
) {
    Icon(
        if (state.value.grid) Icons.AutoMirrored.Outlined.ViewList else Icons.Outlined.GridView,
        contentDescription = t(if (state.value.grid) "list" else "grid"),
    )
}

// Selection toolbar grid item: select the loaded page, publish the selection, leave selection mode.
@Composable
internal fun LazyGridItemScope.selectionBar(
    session: MyListingsSession,
    enabled: Boolean,
    t: (String) -> String,
    state: State<MyListingsState>,
    pending: MutableState<Pair<String, Set<Int>>?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = session::selectLoaded,
            modifier = Modifier.testTag("my-select-loaded"),
            enabled = enabled,
        ) {
            Icon(Icons.Outlined.SelectAll, contentDescription = t("selectPage"))
        }
        Text(
            "${t("selected")}: ${state.value.selected.size}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
        )
        // Stores "publish" with the current selection in pending, so the shared dialog asks before
        // session.action runs; it is disabled while the selection is empty.
        IconButton(
            onClick = { pending.value = "publish" to state.value.selected },
            modifier = Modifier.testTag("my-publish-selected"),
            enabled = enabled && state.value.selected.isNotEmpty(),
        ) {
            Icon(
                Icons.Outlined.Publish,
                contentDescription = t("publishSelected"),
                tint = RenterenDesign.action,
            )
        }
        // Close checks only busy, so selection mode can be left during a plain read.
        IconButton(onClick = session::selection, enabled = !state.value.busy) {
            Icon(Icons.Outlined.Close, contentDescription = t("clearSelection"))
        }
    }
}

// Clears the search query and shows every listing again.
private fun resetFilters(session: MyListingsSession, query: MutableState<String>) {
    query.value = ""
    // Passes "all" and an empty string by position, unlike the named arguments used elsewhere. The
    // local field is cleared first so it matches the applied query.
    session.select("all", "")
}

// Grid item that loads the next page of listings.
@Composable
private fun LazyGridItemScope.moreButtonItem(session: MyListingsSession, enabled: Boolean, language: String) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The true argument asks the session to append the next page. The button is disabled
        // whenever the state reports a read or write.
        OutlinedButton(
            onClick = { session.load(true) },
            enabled = enabled,
            modifier = Modifier.testTag("my-more"),
        ) {
            Text(UiCopy.text(language, "more"))
        }
    }
}

/**
 * Dialog title from the key "<operation>Question"; a bulk publish, for example, looks up
 * "publishQuestion".
 */
@Composable
private fun questionText(t: (String) -> String, operation: String) {
    Text(t("${operation}Question"))
}

/**
 * Dialog body: the "<operation>Note" text, a line break, then the "selected" label and the id
 * count, which is 1 for an operation started from a single card.
 */
@Composable
private fun noteText(t: (String) -> String, operation: String, selected: Set<Int>) {
    Text("${t("${operation}Note")}\n${t("selected")}: ${selected.size}")
}

/**
 * Confirm clears pending before calling session.action, so the dialog closes at once and the same
 * pair cannot be confirmed again from it. It is disabled while busy or loading.
 */
@Composable
private fun confirmButton(
    session: MyListingsSession,
    operation: String,
    selected: Set<Int>,
    enabled: Boolean,
    pending: MutableState<Pair<String, Set<Int>>?>,
    t: (String) -> String,
) {
    TextButton(
        onClick = {
            pending.value = null
            session.action(operation, selected)
        },
        enabled = enabled,
        modifier = Modifier.testTag("my-confirm"),
    ) {
        Text(t("confirm"))
    }
}

/*
 * Content of the bottom sheet for one of the user's own listings. It lays
 * out the title, price, status, metrics and the message and edit actions.
 */
@Composable
private fun ColumnScope.DetailSheet(
    row: OwnListing,
    t: (String) -> String,
    language: String,
    edit: (OwnListing) -> Unit,
    messages: () -> Unit,
    details: MutableState<OwnListing?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(row.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Price and status label as the row supplies them, joined by a middle dot.
        Text("${row.price} · ${row.statusLabel}", color = RenterenDesign.action)
        // Listing number, then the date formatted for the language by profileDate.
        Text(
            "${t("number")} ${row.number} · ${profileDate(row.date, language)}",
            style = MaterialTheme.typography.bodySmall,
        )
        // A non-blank reason is shown in the error color; a blank one adds nothing.
        if (row.reason.isNotBlank()) Text(row.reason, color = MaterialTheme.colorScheme.error)
        // The four counters shown to the holder.
        listOf("views", "favorites", "contacts", "messages").forEach { key ->
            Row {
                Text(t(key), modifier = Modifier.weight(1f))
                // A counter missing from metrics shows 0.
                Text("${row.metrics[key] ?: 0}", fontWeight = FontWeight.Bold)
            }
        }
        // The messages button appears only when the messages counter is above zero, and it closes
        // the sheet before calling messages.
        if ((row.metrics["messages"] ?: 0) > 0) {
            TextButton(onClick = {
                details.value = null
                messages()
            }) {
                Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(t("openMessages"))
            }
        }
        // Edit is offered only when the row's actions contain "edit", and the sheet closes before
        // the callback.
        if ("edit" in row.actions) {
            TextButton(onClick = {
                details.value = null
                edit(row)
            }, modifier = Modifier.testTag("my-details-edit")) {
                Icon(Icons.Outlined.Edit, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(t("edit"))
            }
        }
        // Auctions that can no longer be edited say so instead of offering the edit button.
        if (row.auction && "edit" !in row.actions) {
            Text(
                EditorCopy.text(language, "auction_edit_locked"),
                style = MaterialTheme.typography.bodySmall,
                color = RenterenDesign.muted,
            )
        }
    }
}

/**
 * Card for one of the user's own listings. In grid mode the photo sits above
 * the content; otherwise a small square photo sits beside it.
 */
@Composable
internal fun OwnListingCard(
    row: OwnListing,
    grid: Boolean,
    language: String,
    enabled: Boolean,
    selecting: Boolean,
    selected: Boolean,
    select: () -> Unit,
    open: () -> Unit,
    action: (String) -> Unit
) {
    // Remembered per language like the screen's own lookup; the card's menu, placeholder and
    // counters use it.
    val t: (String) -> String = remember(language) { { MyListingsCopy.text(language, it) } }
    // Whether the card's overflow menu is open; reset when the card shows another listing.
    val menu = remember(row.id) { mutableStateOf(false) }

    // Accent and background tint by listing status.
    val tone = when (row.status) {
        // Statuses 0 and 5 share one accent, 1 uses the success color, 4 has its own accent, and
        // every other value falls back to muted.
        0, 5 -> Color(0xFF8C5A0A)
        1 -> RenterenDesign.success
        4 -> Color(0xFFB3261E)
        else -> RenterenDesign.muted
    }
    // Paired with tone: statuses 0 and 5, 1 and 4 each get a light background that matches their
    // accent, and any other status uses the canvas color.
    val surface = when (row.status) {
        0, 5 -> Color(0xFFFFF5DE)
        1 -> Color(0xFFEEF8F2)
        4 -> Color(0xFFFFEDEC)
        else -> RenterenDesign.canvas
    }

    // Selection shows as a thicker border in the action color, 2 dp instead of 1 dp in the line
    // color.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("my-card-" + row.id),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) RenterenDesign.action else RenterenDesign.line
        )
    ) {
        // Grid mode stacks a full-width photo at a 1.4 width-to-height ratio above the content.
        // List mode puts an 88 dp rounded square beside content that takes the remaining width.
        if (grid) {
            Column {
                // Photo and content get the same callbacks in both layouts; only the modifier
                // differs.
                ownListingCardPhoto(
                    enabled, open, row, t, selecting, selected, select,
                    Modifier.fillMaxWidth().aspectRatio(1.4f)
                )
                ownListingCardContent(
                    row, surface, tone, enabled, open, grid, action, t, menu,
                    Modifier.fillMaxWidth()
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ownListingCardPhoto(
                    enabled, open, row, t, selecting, selected, select,
                    Modifier.padding(start = 8.dp).size(88.dp).clip(RoundedCornerShape(10.dp))
                )
                ownListingCardContent(
                    row, surface, tone, enabled, open, grid, action, t, menu,
                    Modifier.weight(1f)
                )
            }
        }
    }
}

// Photo area of an own listing's card: the image or a placeholder icon, and the publish
// selection checkbox.
@Composable
private fun ownListingCardPhoto(
    enabled: Boolean,
    open: () -> Unit,
    row: OwnListing,
    t: (String) -> String,
    selecting: Boolean,
    selected: Boolean,
    select: () -> Unit,
    modifier: Modifier,
) {
    // The whole photo area opens the listing; the canvas background fills the area behind the
    // image or the placeholder icon.
    Box(
        modifier = modifier
            .background(RenterenDesign.canvas)
            .clickable(enabled = enabled) { open() },
        contentAlignment = Alignment.Center,
    ) {
        // A blank image string shows the placeholder icon instead of loading an image.
        if (row.image.isNotBlank()) {
            AsyncImage(
                model = row.image, contentDescription = row.title,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
            )
        } else {
            Icon(
                Icons.Outlined.Image, contentDescription = t("noPhoto"),
                tint = RenterenDesign.muted, modifier = Modifier.size(30.dp),
            )
        }
        // Selection checkbox (top-left) when selecting and 'publish' is available.
        if (selecting && row.actions.contains("publish")) {
            // The checkbox ignores the new checked value and calls select, so the session's toggle
            // decides the state, and checked mirrors whether row.id is in the selection.
            Checkbox(
                checked = selected,
                onCheckedChange = { select() },
                enabled = enabled,
                modifier = Modifier.align(Alignment.TopStart)
                    .background(Color.White.copy(alpha = 0.95f), RoundedCornerShape(10.dp))
                    .testTag("my-check-${row.id}"),
            )
        }
    }
}

// Card content of an own listing: status, title, price, action menu and view and favorite counts.
@Composable
private fun ownListingCardContent(
    row: OwnListing,
    surface: Color,
    status: Color,
    enabled: Boolean,
    open: () -> Unit,
    grid: Boolean,
    mutate: (String) -> Unit,
    t: (String) -> String,
    menu: MutableState<Boolean>,
    modifier: Modifier,
) {
    Column(modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Status label on its tinted background, up to two lines.
        Text(
            row.statusLabel,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
            color = status,
            modifier =
                Modifier
                    .background(surface, RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
        )
        // In grid mode a short title still takes two lines of height; in list mode it takes one.
        Text(
            row.title,
            maxLines = 2,
            minLines = if (grid) 2 else 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = open).testTag("my-title-" + row.id),
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                row.price,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Box {
                // Opens this card's own menu state. The 48 dp size keeps a full touch target
                // beside the price.
                IconButton(onClick = { menu.value = true }, enabled = enabled, modifier = Modifier.size(48.dp).testTag("my-menu-" + row.id)) {
                    Icon(Icons.Outlined.MoreHoriz, contentDescription = t("actions"), tint = RenterenDesign.muted)
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    OwnListingMenuItems(row, menu, mutate, t)
                }
            }
        }
        // Tapping the counters sends "details" through the same router as the menu, which opens
        // the sheet. Its accessibility description lists views, favorites and contacts, although
        // only views and favorites are drawn.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled) { mutate("details") }
                    .semantics { contentDescription = listOf("views", "favorites", "contacts").joinToString(", ") { key -> "${t(key)}: ${row.metrics[key] ?: 0}" } },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf("views" to Icons.Outlined.Visibility, "favorites" to Icons.Outlined.FavoriteBorder).forEach { (key, icon) ->
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = RenterenDesign.muted)
                    // Counts of 1000 and above are cut to whole thousands by integer division, so
                    // 1500 shows as "1k" and 12345 as "12k".
                    Text(
                        (row.metrics[key] ?: 0).let { if (it >= 1000) "${it / 1000}k" else it.toString() },
                        color = RenterenDesign.muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.OwnListingMenuItems(
    row: OwnListing,
    menu: MutableState<Boolean>,
    action: (String) -> Unit,
    t: (String) -> String,
) {
    // "details" always comes first, followed by the listing's own actions
    val visible = listOf("details") + row.actions.filter { a ->
        a != "details"
    }
    // Each item closes the menu, then passes its operation name unchanged to the card's action
    // callback; for example, actions ["edit", "details", "pause"] give the items details, edit,
    // pause.
    visible.forEach { op ->
        DropdownMenuItem(
            text = { ActionLabel(t, op) },
            onClick = { menu.value = false; action(op) },
            leadingIcon = {
                Icon(
                    imageVector = ownActionIcon(op),
                    contentDescription = null,
                )
            },
            modifier = Modifier.testTag("my-action-${row.id}-$op"),
        )
    }
}

@Composable
private fun ActionLabel(t: (String) -> String, op: String) {
    // "sold" reads as "markSold"; every other operation uses its own name as the copy key. Delete
    // is drawn in the error color, and the others keep the default color.
    Text(
        when (op) {
            "sold" -> t("markSold")
            else -> t(op)
        },
        color = if (op == "delete") {
            MaterialTheme.colorScheme.error
        } else {
            Color.Unspecified
        },
    )
}

private fun ownActionIcon(action: String): ImageVector {
    // Names not listed fall to the chart icon; "details" is one of them, so the menu item that is
    // always first shows that icon.
    return when (action) {
        "edit" -> Icons.Outlined.Edit
        "view" -> Icons.Outlined.Visibility
        "publish" -> Icons.Outlined.Publish
        "delete" -> Icons.Outlined.DeleteOutline
        "sold" -> Icons.Outlined.CheckCircleOutline
        "pause" -> Icons.Outlined.PauseCircleOutline
        else -> Icons.Outlined.BarChart
    }
}

private fun onQueryChanged(session: MyListingsSession, query: MutableState<String>, state: State<MyListingsState>, newQuery: String) {
    // Keeps at most 120 characters; a pasted 130-character text keeps its first 120.
    query.value = newQuery.take(120)
    // Clearing the field drops an already applied search.
    if (newQuery.isEmpty() && state.value.query.isNotEmpty()) {
        // Sent only when a query is already applied, so clearing a field that was never searched
        // makes no session call.
        session.select(query = "")
    }
}

private fun search(keyboard: SoftwareKeyboardController?, session: MyListingsSession, query: MutableState<String>) {
    // Hides the keyboard, then applies the typed text. Both the search icon and the keyboard's
    // search action call it.
    keyboard?.hide()
    session.select(query = query.value)
}

/**
 * Routes a card operation. Details opens the sheet through this state, view and edit navigate with
 * the listing id, and any other name, such as pause or delete, waits in pending with a one-id set
 * for confirmation.
 */
private fun MutableState<OwnListing?>.action(onOpen: (id: Int) -> Unit, onEdit: (id: Int) -> Unit, pending: MutableState<Pair<String, Set<Int>>?>, listing: OwnListing, action: String) = when (action) {
    "details" -> {
        this.value = listing
    }
    "view" -> {
        onOpen(listing.id)
    }
    "edit" -> {
        onEdit(listing.id)
    }
    else -> {
        pending.value = action to setOf(listing.id)
    }
}

private fun backOrDeselect(session: MyListingsSession, back: () -> Unit, state: State<MyListingsState>) {
    // Ignored while busy; in selection mode it goes to the session instead of navigating back.
    if (state.value.busy) return
    // Reads state.value when called, so it acts on the latest state rather than on a composition's
    // snapshot.
    if (state.value.selecting) session.selection() else back()
}

@Composable
private fun LazyGridItemScope.MyListingsSearchBar(keyboard: SoftwareKeyboardController?, session: MyListingsSession, query: MutableState<String>, state: State<MyListingsState>, t: (key: String) -> String, sortOpen: MutableState<Boolean>, language: String) {
    // The field is disabled while busy but stays enabled during a plain read.
    val current = query.value
    val busy = state.value.busy
    // The search icon and the keyboard action both apply the typed text. The trailing slot holds
    // the sort and view buttons, so they sit inside the field.
    OutlinedTextField(
        value = current,
        onValueChange = { onQueryChanged(session, query, state, it) },
        modifier = Modifier.fillMaxWidth().testTag("my-search"),
        enabled = !busy,
        readOnly = false,
        textStyle = MaterialTheme.typography.bodyMedium,
        placeholder = { Text(text = t("search"), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = {
            IconButton(onClick = { search(keyboard, session, query) }, enabled = !busy) {
                Icon(Icons.Outlined.Search, contentDescription = t("find"))
            }
        },
        trailingIcon = { MyListingsActions(session, state, sortOpen, t, query, language) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { search(keyboard, session, query) }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}
