package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Adds the profile section's items to the list: saved notice, error, e-mail or
// hint, the fields and their actions, the onboarding continue button, the rows,
// the empty state and the load-more button.
private fun LazyListScope.profileSectionItems(
    state: AccountState,
    page: ProfilePage?,
    t: (String) -> String,
    dirty: Boolean,
    refresh: () -> Unit,
    discard: MutableState<Boolean>,
    refreshAfterDiscard: MutableState<Boolean>,
    values: SnapshotStateMap<String, String>,
    model: AccountViewModel,
    confirmPassword: MutableState<String>,
    language: String,
    clipboard: ClipboardManager,
    openListing: (String) -> Unit,
    moduleAction: MutableState<String?>,
    pending: MutableState<String?>,
) {
    if (state.profileSaved) {
        item { Text(t("saved"), Modifier.testTag("profile-saved"), color = RenterenDesign.success) }
    }
    state.profileError?.let { error ->
        item { profileErrorItem(error, t, dirty, refresh, discard, refreshAfterDiscard) }
    }
    // On the personal section the account e-mail takes the place of the page hint.
    if (state.profileSection == "personal" && state.profile?.email?.isNotBlank() == true) {
        item {
            // The condition above guarantees profile is non-null here.
            Text(state.profile!!.email, color = RenterenDesign.muted,
                style = MaterialTheme.typography.bodySmall)
        }
    } else if (!page?.hint.isNullOrBlank()) {
        item {
            // A non-blank hint means page is non-null.
            Text(page!!.hint, color = RenterenDesign.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // Field keys must be unique within a page, since they are used as item keys.
    items(page?.fields.orEmpty(), key = { it.key }) { field ->
        profileFieldItem(field, values, state)
    }
    if (!page?.fields.isNullOrEmpty()) {
        item { profileFieldsItem(state, values, page, model, dirty, confirmPassword, t) }
    }
    if (state.newAccount && state.profileSection == "personal") {
        item {
            // Remembered per model so the button gets the same callback on each recomposition.
            val complete = remember(model) { model::finishProfileOnboarding }
            // Only enabled once the edits are saved and no profile request is running.
            OutlinedButton(
                onClick = complete,
                modifier = Modifier.fillMaxWidth().testTag("onboarding-profile-done"),
                enabled = !dirty && !state.profileBusy && !state.profileLoading,
                shape = RoundedCornerShape(14.dp)) {
                Text(OnboardingCopy.text(language, "continue"))
            }
        }
    }
    // Row keys carry a "row-" prefix so they cannot clash with field keys in the same list;
    // Compose rejects duplicate item keys.
    items(page?.rows.orEmpty(), key = { "row-${it.id}" }) { row ->
        profileRowItem(row, clipboard, state, model, openListing, language, t, moduleAction, pending)
    }
    // The empty state needs a loaded page with neither fields nor rows; while loading, or with no
    // page yet, nothing is shown.
    if (page != null && page.fields.isEmpty() && page.rows.isEmpty() && !state.profileLoading) {
        item {
            Column(
                Modifier.fillMaxWidth()
                    .padding(vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    profileIcon(state.profileSection),
                    contentDescription = null,
                    Modifier.size(36.dp),
                    tint = RenterenDesign.action,
                )
                Text(t("empty"), color = RenterenDesign.muted)
            }
        }
    }
    if (page != null && page.hasMore) {
        item {
            // Keyed on state as well as model, so the lambda is rebuilt with the current state
            // instead of the first one it captured.
            val loadMore = remember(model, state) { { loadMoreProfileRows(model, state) } }
            // Disabled during a load, so this button cannot start a second one.
            OutlinedButton(loadMore, Modifier.fillMaxWidth(), enabled = !state.profileLoading) {
                Text(UiCopy.text(language, "more"))
            }
        }
    }
}
