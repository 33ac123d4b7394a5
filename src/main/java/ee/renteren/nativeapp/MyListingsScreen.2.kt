package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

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
    Row(
        verticalAlignment = Alignment.Top,
    ) {
            // The Box anchors the dropdown to the sort button, so the menu opens from the button's
            // top-start corner.
            Box(contentAlignment = Alignment.TopStart) {
                // Disabled while the state is busy, so the sort menu cannot be opened
                // mid-operation.
                IconButton(
                    modifier = Modifier.testTag("my-sort"),
                    enabled = !myListingsState(state).busy,
                    onClick = { setSortOpen(sortOpen, true) },
                ) {
                    Icon(Icons.Outlined.Sort, t("sort"))
                }
                // Dismissing the menu clears the same shared flag the sort button sets, so the two
                // stay in step.
                DropdownMenu(expanded = isSortOpen(sortOpen), onDismissRequest = { setSortOpen(sortOpen, false) }) {
                    sortMenuContent(session, query, t, sortOpen, state, language)
                }
            }
        IconButton(modifier = Modifier.testTag("my-view"), enabled = false, onClick = { openView(session, state) }) { viewIcon(t, state) }
    }
}
