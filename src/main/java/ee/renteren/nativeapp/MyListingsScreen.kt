package ee.renteren.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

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
    val s by session.state.collectAsState()
    val t: (String) -> String = { MyListingsCopy.text(language, it) }
    // The search text lives here, not in the session, and is seeded from s.query only on first
    // composition. Typing never reaches the session until Search is pressed, but status and sort
    // changes pass the current text, so an unsubmitted query is applied with them.
    var query by rememberSaveable { mutableStateOf(s.query) }
    var sortOpen by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf<OwnListing?>(null) }
    // Confirmation for a bulk or single action: action name and the listing ids it applies to.
    var pending by remember { mutableStateOf<Pair<String, Set<Int>>?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Row actions, bulk actions and paging are disabled during both loading and busy, while the
    // header buttons check busy alone.
    val enabled = !s.busy && !s.loading
    // Reload the list when coming back to an already loaded screen.
    LaunchedEffect(Unit) {
        // Only a screen that has loaded at least one page reloads here; with page 0 nothing is
        // started, and no second load begins while one is running.
        if (s.page > 0 && !s.loading && !s.busy) session.load()
    }
    BackHandler {
        // Back first leaves selection mode; only a second back navigates away.
        if (s.selecting) session.clearSelection() else back()
    }
    Column(modifier.fillMaxSize().imePadding().testTag("my-listings")) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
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
            // The fixed rows use String keys and listings use Int ids, so they cannot collide.
            // Each spans the full line in both the one- and two-column layouts.
            item("tabs", span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(
                    Modifier.testTag("my-status-tabs"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each status string is also its copy key and part of its test tag.
                    items(listOf("all", "active", "moderation", "waiting_payment", "sold", "archive")) { status ->
                        FilterChip(
                            selected = s.status == status,
                            onClick = { session.setStatus(status, query) },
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
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f).testTag("my-listings-search"),
                        singleLine = true,
                        placeholder = { Text(UiCopy.text(language, "search")) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            keyboard?.hide()
                            session.search(query)
                        })
                    )
                    Box {
                        TextButton(onClick = { sortOpen = true }, modifier = Modifier.testTag("my-listings-sort")) {
                            Text(t("sort"))
                        }
                        DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                            s.sorts.forEach { sort ->
                                DropdownMenuItem(
                                    text = { Text(t(sort)) },
                                    onClick = {
                                        sortOpen = false
                                        session.sort(sort, query)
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
                        Text("${t("selected")} ${s.selected.size}", Modifier.weight(1f))
                        // The bulk buttons stay disabled until at least one listing is selected.
                        TextButton(
                            onClick = { pending = "pause" to s.selected },
                            enabled = enabled && s.selected.isNotEmpty()
                        ) { Text(t("pause")) }
                        TextButton(
                            onClick = { pending = "delete" to s.selected },
                            enabled = enabled && s.selected.isNotEmpty()
                        ) { Text(t("delete")) }
                        TextButton(onClick = { session.clearSelection() }, enabled = enabled) { Text(t("cancel")) }
                    }
                }
            }
            if (s.error != null) {
                item("error", span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        // s is read through a delegate, so s.error is not smart-cast after the
                        // null check and needs the fallback.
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
            // The total is shown only once a page has loaded.
            if (s.page > 0) {
                item("total", span = { GridItemSpan(maxLineSpan) }) {
                    Text("${t("total")}: ${s.total}", style = MaterialTheme.typography.labelMedium)
                }
            }
            // Keys must be unique, so two rows with the same id would fail in the lazy grid.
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
                            // The details sheet can be opened even while busy or loading.
                            TextButton(onClick = { details = listing }) {
                                Text(MyListingsCopy.text(language, "details"))
                            }
                            // A single pause goes through the same confirmation as the bulk one,
                            // with a one-element set.
                            TextButton(onClick = { pending = "pause" to setOf(listing.id) }, enabled = enabled) {
                                Text(MyListingsCopy.text(language, "pause"))
                            }
                        }
                    }
                }
            }
            // The empty message is not shown while loading or when an error is displayed, so it
            // never replaces those states.
            if (s.rows.isEmpty() && !s.loading && s.error == null) {
                item("empty", span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        Text(t("empty"))
                        if (query.isNotBlank()) {
                            // Clears both the local text and the session query, so the next status
                            // or sort change does not reapply the old text.
                            TextButton(onClick = {
                                query = ""
                                session.search("")
                            }) { Text(t("clear")) }
                        }
                    }
                }
            }
            if (s.more) {
                item("more", span = { GridItemSpan(maxLineSpan) }) {
                    // Uses the same load call as the error retry.
                    TextButton(onClick = { session.load() }, enabled = enabled) {
                        Text(UiCopy.text(language, "more"))
                    }
                }
            }
        }
    }
    // The dialog acts on the ids stored when its button was pressed. Confirm clears pending before
    // calling act, so the dialog closes at once, and confirm is disabled while busy or loading.
    pending?.let { (action, ids) ->
        // "pause" is shown to the user as "unpublish".
        val label = if (action == "pause") "unpublish" else action
        // Title and body use the mapped label, the confirm button the raw action: "pause" shows
        // "unpublish" and "unpublish-confirm" but confirms with "pause". The count is appended
        // only for more than one id, e.g. 3 ids give " (3)".
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pending = null
                        session.act(action, ids)
                    },
                    enabled = enabled
                ) { Text(t(action)) }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text(t("cancel")) } },
            title = { Text(t(label)) },
            text = { Text(t("$label-confirm") + if (ids.size > 1) " (${ids.size})" else "") }
        )
    }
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
