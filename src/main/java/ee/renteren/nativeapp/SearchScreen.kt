package ee.renteren.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ee.renteren.shared.SearchQuery

/**
 * The catalog header's search tools: the search field and the saved-searches button open
 * [SearchScreen]; categories, sort and filters open the category picker, [CompactFilters] and
 * [CatalogFiltersScreen] (its button counts the chosen conditions); the last button switches the
 * feed between grid and list ([listView], kept in [SearchMemory]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogSearchBar(state: CatalogState, t: (String) -> String, model: CatalogViewModel, listView: MutableState<Boolean>) {
    var open by rememberSaveable { mutableStateOf("") }
    val query = state.query
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(24.dp)).background(RenterenDesign.canvas)
                    .clickable { open = "search" }.testTag("catalog-search").padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                browseSearchFieldIcon()
                Text(query.text.ifBlank { t("search") }, Modifier.padding(start = 10.dp), color = if (query.text.isBlank()) RenterenDesign.muted else RenterenDesign.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton({ open = "saved" }, Modifier.testTag("catalog-saved")) { Icon(Icons.Outlined.Bookmarks, t("saved_searches")) }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val category = filterCategoryPath(state.categories, query.category).lastOrNull()?.name ?: t("all_categories")
            RenterenFilterChip(query.category != 0, { open = "categories" }, { Text(category) }, Modifier.testTag("catalog-categories"),
                leadingIcon = { Icon(Icons.Outlined.Category, null, Modifier.size(18.dp)) })
            RenterenFilterChip(query.sort != "default", { open = "compact" }, { Text(t("sort")) }, Modifier.testTag("catalog-sort"),
                leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Sort, null, Modifier.size(18.dp)) })
            val count = selectedFilterCount(query)
            RenterenFilterChip(count > 0, { open = "filters" }, {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t("filters"))
                    if (count > 0) Badge(Modifier.padding(start = 6.dp)) { Text("$count", Modifier.testTag("filter-count")) }
                }
            }, Modifier.testTag("catalog-filters"), leadingIcon = { Icon(Icons.Outlined.Tune, null, Modifier.size(16.dp)) })
            IconButton({ listView.value = !listView.value; model.searchMemory.setListView(listView.value) }, Modifier.testTag("catalog-view")) {
                if (listView.value) Icon(Icons.Outlined.GridView, t("grid_view")) else Icon(Icons.AutoMirrored.Outlined.ViewList, t("list_view"))
            }
        }
    }
    val close = { open = "" }
    when (open) {
        "search", "saved" -> SearchScreen(state, model.searchMemory, open == "saved", close, model::search)
        "filters" -> CatalogFiltersScreen(state, close, model::search)
        "compact" -> CompactFilters(query, t, close) { model.search(it); close() }
        "categories" -> CategoryPicker(state.categories, query.category, state.language, close) {
            // Facets belong to one category, so another category starts without them.
            model.search(query.copy(category = it, facets = if (it == query.category) query.facets else "{}"))
            close()
        }
    }
}

/**
 * The search screen: a search field over the device's recent and saved searches ([SearchMemory]).
 * A search keeps the other conditions of the current query; tapping a row searches with it again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(state: CatalogState, memory: SearchMemory, savedFirst: Boolean, close: () -> Unit, search: (SearchQuery) -> Unit) {
    val t: (String) -> String = { BrowseCopy.text(state.language, it) }
    var text by rememberSaveable { mutableStateOf(state.query.text) }
    var savedTab by rememberSaveable { mutableStateOf(savedFirst) }
    var recent by remember { mutableStateOf(memory.recent()) }
    var saved by remember { mutableStateOf(memory.saved()) }
    var confirm by rememberSaveable { mutableStateOf(false) }
    var justSaved by remember { mutableStateOf(false) }
    val open: (SearchQuery) -> Unit = { search(it); close() }
    val submit = { open(state.query.copy(text = text.trim())) }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize().testTag("search-screen"),
            containerColor = Color.White,
            topBar = {
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(close) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("back")) }
                    OutlinedTextField(
                        text, { text = it.take(120) }, Modifier.weight(1f).testTag("search-field"),
                        placeholder = { Text(t("search")) }, leadingIcon = browseSearchFieldIcon, singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { submit() }),
                    )
                    IconButton(submit, Modifier.testTag("search-submit"), content = browseSearchIcon)
                }
            },
        ) { padding ->
            val rows = if (savedTab) saved else recent
            LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
                item(key = "head") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        RenterenFilterChip(!savedTab, { savedTab = false }, { Text(t("search_recent_tab")) }, Modifier.testTag("search-recent-tab"))
                        RenterenFilterChip(savedTab, { savedTab = true }, { Text(t("search_saved_tab")) }, Modifier.testTag("search-saved-tab"))
                    }
                    Text(t(if (savedTab) "saved_searches" else "recent_searches"), Modifier.padding(top = 14.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = RenterenDesign.ink)
                    Text(t("local_searches"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                    if (savedTab) {
                        // Saves the query the feed shows now; a query without conditions is not stored.
                        OutlinedButton(
                            { memory.save(state.query); saved = memory.saved(); justSaved = true },
                            Modifier.padding(top = 10.dp).testTag("search-save"),
                            enabled = SearchMemory.merge(emptyList(), state.query).isNotEmpty(),
                        ) {
                            Icon(Icons.Outlined.Bookmarks, null, Modifier.size(18.dp))
                            Text(t("save_search"), Modifier.padding(start = 8.dp))
                        }
                        if (justSaved) Text(t("search_saved"), color = RenterenDesign.action)
                    }
                    if (rows.isEmpty()) Text(t(if (savedTab) "saved_empty" else "search_empty"), Modifier.padding(top = 16.dp), color = RenterenDesign.muted)
                }
                itemsIndexed(rows, key = { _, query -> SearchMemory.identity(query) }) { index, query ->
                    val (title, detail) = searchSummary(query, state, t)
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable { open(query) }.testTag("search-row-$index"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (savedTab) Icons.Outlined.Bookmarks else Icons.Outlined.History, null, tint = RenterenDesign.muted)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(title, color = RenterenDesign.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (detail.isNotBlank()) Text(detail, color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton({ memory.remove(query, savedTab); recent = memory.recent(); saved = memory.saved() }, Modifier.testTag("search-remove-$index")) {
                            Icon(Icons.Outlined.Close, t("remove_search"))
                        }
                    }
                }
                if (!savedTab && recent.isNotEmpty()) item(key = "clear") {
                    TextButton({ confirm = true }, Modifier.testTag("search-clear")) { Text(t("clear_history")) }
                }
            }
        }
        if (confirm) AlertDialog(
            onDismissRequest = { confirm = false },
            text = { Text(t("clear_history_question")) },
            confirmButton = { TextButton({ memory.clearRecent(); recent = memory.recent(); confirm = false }, Modifier.testTag("search-clear-confirm")) { Text("OK") } },
            dismissButton = { TextButton({ confirm = false }) { Text(t("cancel")) } },
        )
    }
}

/** A stored search as a row: its words (or category) and a line of its other conditions. */
private fun searchSummary(query: SearchQuery, state: CatalogState, t: (String) -> String): Pair<String, String> {
    val category = state.categories.firstOrNull { it.id == query.category }?.name
    val facets = FacetValues.decode(query.facets).size
    val details = listOfNotNull(
        category.takeIf { query.text.isNotBlank() },
        state.configuration.countries.firstOrNull { it.id == query.country }?.name,
        "${query.priceFrom}–${query.priceTo}".takeIf { query.priceFrom.isNotBlank() || query.priceTo.isNotBlank() },
        t(query.sort).takeIf { query.sort != "default" },
        "${t("filters")}: $facets".takeIf { facets > 0 },
    )
    return query.text.trim().ifBlank { category ?: t("all") } to details.joinToString(" · ")
}
