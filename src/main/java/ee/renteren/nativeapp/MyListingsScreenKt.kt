package ee.renteren.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private fun onQueryChanged(session: MyListingsSession, query: MutableState<String>, state: State<MyListingsState>, newQuery: String) {
    // Input is cut to 120 characters, so pasting 150 keeps the first 120. The emptiness check
    // below still reads the uncut text.
    query.value = newQuery.take(120)
    // Clearing the field drops an already applied search.
    if (newQuery.isEmpty() && state.value.query.isNotEmpty()) {
        session.select(query = "")
    }
}

private fun search(keyboard: SoftwareKeyboardController?, session: MyListingsSession, query: MutableState<String>) {
    keyboard?.hide()
    // Submits whatever the field holds, even unchanged or empty text. The keyboard may be null, in
    // which case only the selection runs.
    session.select(query = query.value)
}

private fun MutableState<OwnListing?>.action(onOpen: (id: Int) -> Unit, onEdit: (id: Int) -> Unit, pending: MutableState<Pair<String, Set<Int>>?>, listing: OwnListing, action: String) = when (action) {
    "details" -> {
        // Stores the listing in the receiver state rather than navigating.
        this.value = listing
    }
    "view" -> {
        onOpen(listing.id)
    }
    "edit" -> {
        onEdit(listing.id)
    }
    else -> {
        // Any action other than details, view or edit is only recorded in pending, paired with a
        // one-element set holding this listing's id, and is not run here.
        pending.value = action to setOf(listing.id)
    }
}

private fun backOrDeselect(session: MyListingsSession, back: () -> Unit, state: State<MyListingsState>) {
    // Ignored while busy; in selection mode it goes to the session instead of navigating back.
    if (state.value.busy) return
    if (state.value.selecting) session.selection() else back()
}

@Composable
private fun LazyGridItemScope.MyListingsSearchBar(keyboard: SoftwareKeyboardController?, session: MyListingsSession, query: MutableState<String>, state: State<MyListingsState>, t: (key: String) -> String, sortOpen: MutableState<Boolean>, language: String) {
    // Reading both states here makes the bar recompose when the text or busy flag changes.
    val current = query.value
    val busy = state.value.busy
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
        trailingIcon = { searchBarTrailingIcon(session, state, sortOpen, t, query, language) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { search(keyboard, session, query) }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}
