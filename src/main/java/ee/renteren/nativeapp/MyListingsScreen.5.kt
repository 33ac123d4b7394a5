package ee.renteren.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

@Composable
internal fun MyListingsScreen(
    language: String,
    session: AndroidSession,
    slug: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    myListings: MyListingsSession = remember(session, language, slug) {
        // Default session is rebuilt whenever session, language or slug changes, so a different
        // profile or language never reuses old state.
        session.createMyListingsSession(language, slug)
    }
) {
    // Survives configuration changes and process recreation, but starts blank again when language
    // or slug changes.
    val query = rememberSaveable(language, slug) { mutableStateOf("") }
    val state = myListings.state.collectAsState()
    val listState = rememberLazyGridState()
    fun t(key: String) = MyListingsCopy.text(language, key)
    // Runs on every resume. It loads only when nothing is held and no load is running, so coming
    // back from editing keeps the current list instead of refetching.
    LifecycleResumeEffect(language, slug) {
        if (currentState(state).items.isEmpty() && !currentState(state).loading) {
            myListings.load()
        }
        // Nothing to undo on pause. The block is still required by LifecycleResumeEffect.
        onPauseOrDispose { }
    }
    // Filtering reruns only when the item list or the query text changes, not on every
    // recomposition.
    val items = remember(currentState(state).items, query.value) { filtered(currentState(state).items, query.value) }
    // Sections exist only without a query, in this fixed order, and empty sections are dropped. A
    // non-blank query shows one flat "found" list instead.
    val grouped = if (query.value.isBlank()) listOf(ListingFilter.ACTIVE, ListingFilter.DRAFTS, ListingFilter.INACTIVE, ListingFilter.SOLD).mapNotNull { kind ->
        val section = myListings.items(items, kind)
        section.takeIf { it.isNotEmpty() }?.let { kind to it }
    } else emptyList()
    Screen(
        subtitle = t("title"),
        subtitleDetail = "@$slug",
        onBack = onBack,
        actionLabel = t("refresh"),
        onAction = { myListings.load() },
        topActionEnabled = !currentState(state).loading,
        topActionDisabled = currentState(state).items.isEmpty()
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(1),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (currentState(state).loading) {
                item { statusText(t("loading")) }
            }
            currentState(state).error?.let {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(12.dp))
                            .padding(12.dp)
                    ) {
                        // Without a session message, the error code is shown as translated text.
                        Text(
                            text = currentState(state).message ?: EditorCopy.text(language, currentState(state).error!!),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Retry is disabled while the session is busy, to avoid starting
                        // overlapping loads.
                        TextButton(
                            onClick = { myListings.load() },
                            enabled = !currentState(state).busy
                        ) {
                            Text(ProfileCopy.text(language, "refresh"))
                        }
                    }
                }
            }
            currentState(state).message?.let { message ->
                item { statusText(message, MaterialTheme.colorScheme.primary) }
            }

            // Filter value is used directly as a copy key, so each filter name needs a text entry.
            item {
                Text(
                    text = "${currentState(state).total} \u00b7 ${t(currentState(state).filter)}",
                    color = RenterenDesign.Muted,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            item {
                TextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    label = { Text(t("search")) },
                    placeholder = { Text(t("search")) },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Rounded.Search,
                            contentDescription = t("search")
                        )
                    },
                    singleLine = true,
                    enabled = !currentState(state).busy,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Tabs receive the query-filtered items, so their contents follow the search text.
            filterTabs(::t, myListings, items, state)
            if (query.value.isBlank()) {
                grouped.forEach { (kind, section) ->
                    item(span = { GridItemSpan(maxLineSpan) }) { MyListingsSectionHeader(t(kind.labelKey), section.size) }
                    // Lazy grid keys must be unique across the whole grid, so a listing id may
                    // appear in only one section.
                    itemsIndexed(section, key = { _, item -> item.id }) { index, listing ->
                        listingCard(
                            language,
                            myListings,
                            listing,
                            index == section.lastIndex,
                            onEdit,
                            session
                        )
                    }
                }
            } else {
                item(span = { GridItemSpan(maxLineSpan) }) { MyListingsSectionHeader(t("found"), items.size) }
                itemsIndexed(items, key = { _, item -> item.id }) { index, listing ->
                    listingCard(
                        language,
                        myListings,
                        listing,
                        index == items.lastIndex,
                        onEdit,
                        session
                    )
                }
            }

            // Checks the filtered list, so this also shows when a query matches nothing while the
            // session still holds items.
            if (items.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        RenterenAvatar(Modifier.size(48.dp))
                        // Choice between "empty" and "noMatch" follows the session state's query,
                        // not the local search field.
                        Text(
                            text = t(if (currentState(state).query.isBlank()) "empty" else "noMatch"),
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = t(if (currentState(state).query.isBlank()) "emptyStatus" else "try"),
                            color = RenterenDesign.Muted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Clears the local search before reloading, so the reloaded items show
                        // unfiltered.
                        TextButton(
                            onClick = {
                                query.value = ""
                                myListings.load()
                            }
                        ) {
                            Text(t("showAll"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reading State.value during composition subscribes this screen, so any state change triggers
 * recomposition.
 */
private fun currentState(state: State<MyListingsState>) = state.value
