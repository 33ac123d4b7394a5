package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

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
        // The weight takes the spare width, which pushes the publish and close buttons to the
        // row's end.
        Text(
            "${t("selected")}: ${state.value.selected.size}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
        )
        // Publish does not act directly: it records the "publish" action with the selected set at
        // click time in pending. It stays disabled while nothing is selected.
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
        // Unlike the other buttons, this one ignores enabled and is disabled only while busy.
        IconButton(onClick = session::selection, enabled = !state.value.busy) {
            Icon(Icons.Outlined.Close, contentDescription = t("clearSelection"))
        }
    }
}
