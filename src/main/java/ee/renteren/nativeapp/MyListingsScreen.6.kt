package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Clears the search query and shows every listing again.
private fun resetFilters(session: MyListingsSession, query: MutableState<String>) {
    query.value = ""
    session.select("all", "")
}

// Grid item that loads the next page of listings.
@Composable
private fun LazyGridItemScope.moreButtonItem(session: MyListingsSession, enabled: Boolean, language: String) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        OutlinedButton(
            onClick = { session.load(true) },
            enabled = enabled,
            modifier = Modifier.testTag("my-more"),
        ) {
            Text(UiCopy.text(language, "more"))
        }
    }
}

@Composable
private fun questionText(t: (String) -> String, operation: String) {
    // Looks up the key formed by the operation plus "Question", so each operation needs its own
    // entry.
    Text(t("${operation}Question"))
}

@Composable
private fun noteText(t: (String) -> String, operation: String, selected: Set<Int>) {
    // Key is the operation plus "Note"; with 3 items selected the second line reads the "selected"
    // label then ": 3".
    Text("${t("${operation}Note")}\n${t("selected")}: ${selected.size}")
}

@Composable
private fun confirmButton(
    session: MyListingsSession,
    operation: String,
    selected: Set<Int>,
    enabled: Boolean,
    pending: MutableState<Pair<String, Set<Int>>?>,
    t: (String) -> String,
) {
    // Clearing pending first hides the confirmation before the action starts; selected is the set
    // captured when this button was composed.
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
