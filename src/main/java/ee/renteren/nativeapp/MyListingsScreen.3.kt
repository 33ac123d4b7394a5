package ee.renteren.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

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
    // The "views" key takes its label from the "viewsSort" text, while the other keys use their
    // own name as the label key. The key itself is always what is passed as the sort.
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
    // Unlike the sort labels, the refresh label comes from ProfileCopy in the given language
    // rather than from t.
    DropdownMenuItem(
        text = { Text(ProfileCopy.text(language, "refresh")) },
        onClick = {
            sortOpenState.value = false
            session.load()
        },
        leadingIcon = { Icon(Icons.Outlined.Refresh, contentDescription = null) },
    )
    // Page selection appears only when at least one loaded row offers "publish". With no rows, or
    // none publishable, the item is hidden.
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
    // This reads the current state at click time, so each call flips the layout relative to what
    // is showing.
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
