package ee.renteren.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.testTag
import org.json.JSONObject

// Profile section screen: header with back and refresh, filter and mode rows, the section
// content, and the discard, module action and confirm dialogs.
@Composable
private fun ProfileSectionScreen(
    state: AccountState,
    language: String,
    modifier: Modifier,
    model: AccountViewModel,
    openListing: (Int) -> Unit,
) {
    fun t(key: String) = ProfileCopy.text(language, key)
    val page = state.profilePage
    val clipboard = LocalClipboardManager.current
    // Edits reset whenever the section, revision or field list changes, so a reload drops unsaved
    // input. Switches hold their Boolean checked value, other fields their text, matching the
    // comparison used for dirty below.
    val values = remember(page?.section, page?.revision, page?.fields) {
        mutableStateMapOf<String, Any?>().also { map ->
            page?.fields?.forEach { field -> map[field.key] = if (field.type == "switch") field.checked else field.text }
        }
    }
    // The form is dirty when any edited value differs from the value the page was loaded with.
    val dirty = page?.fields?.any { field ->
        values[field.key] != (if (field.type == "switch") field.checked else field.text)
    } == true
    // These are kept as MutableState holders, not only delegates, so the helper functions can set
    // them.
    val discardState = remember { mutableStateOf(false) }
    var discard by discardState
    val refreshAfterDiscardState = remember { mutableStateOf(false) }
    val pendingState = remember { mutableStateOf<ProfileRow?>(null) }
    var pending by pendingState
    // Keyed on the section, so an open module action dialog is dropped when the section changes.
    val moduleActionState = remember(page?.section) { mutableStateOf<ProfileAction?>(null) }
    var moduleAction by moduleActionState
    val confirmPasswordState = remember { mutableStateOf(false) }
    var confirmPassword by confirmPasswordState

    fun refresh() = profileSectionScreenLambda18(model, state)
    fun goBack() = profileSectionScreenLambda19(state, dirty, model, page, discardState, refreshAfterDiscardState)
    // System back goes through the same dirty check as the header back button.
    BackHandler { goBack() }
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = ::goBack,
                enabled = !state.profileBusy,
                modifier = Modifier.testTag("profile-back"),
            ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, UiCopy.text(language, "back")) }
            // A blank page title counts as missing and falls back to the workspace entry whose id
            // matches the section, then to an empty string.
            Text(
                page?.title?.ifBlank { null } ?: state.workspace?.entries?.firstOrNull { it.id == state.profileSection }?.title.orEmpty(),
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            IconButton(
                onClick = { profileSectionScreenLambda22(dirty, ::refresh, discardState, refreshAfterDiscardState) },
                enabled = !state.profileBusy,
            ) { Icon(Icons.Outlined.Refresh, t("refresh")) }
        }
        // Only the orders and reviews sections offer mode chips; every other section shows no mode
        // row.
        val modes = when (state.profileSection) {
            "orders" -> listOf("buy", "sell")
            "reviews" -> listOf("received", "sent")
            else -> emptyList()
        }
        // Filters with no options are read-only cards showing label and value. Filters with
        // options become chips, shown selected while their value is non-empty, and taps are
        // ignored while busy.
        if (!page?.filters.isNullOrEmpty()) {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The non-null assertion holds because the check above is false for a null page.
                items(page!!.filters) { control ->
                    if (control.options.isEmpty()) Card {
                        Column(Modifier.padding(8.dp)) { control.label?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }; Text(control.value) }
                    } else FilterChip(
                        selected = control.value.isNotEmpty(),
                        onClick = { if (!state.profileBusy) selectProfileFilter(dirty, control, state, model, page) },
                        label = { Text(control.label ?: control.value) },
                    )
                }
            }
        }
        if (modes.isNotEmpty()) {
            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(modes.size) { i ->
                    FilterChip(state.profileSection == modes[i], onClick = { if (!state.profileBusy) selectProfileMode(modes, i, model) }, label = { Text(t(modes[i])) })
                }
            }
        }
        // The bar shows both while the page loads and while an action is in progress.
        if (state.profileLoading || state.profileBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(
            Modifier.weight(1f).testTag("profile-section"),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            profileSectionScreenContent(
                state, page, ::t, dirty, ::refresh, discardState, refreshAfterDiscardState, values, model,
                confirmPasswordState, language, clipboard, openListing, moduleActionState, pendingState, this,
            )
        }
    }
    if (discard) AlertDialog({ discard = false }, confirmButton = { TextButton(onClick = { profileSectionScreenLambda24(::refresh, state, model, discardState, refreshAfterDiscardState) }) { Text(t("confirm")) } }, dismissButton = { TextButton(onClick = { discard = false }) { Text(t("cancel")) } }, title = { Text(t("discard")) }, text = { Text(t("changes")) })
    moduleAction?.let { action -> AlertDialog({ moduleAction = null }, confirmButton = { TextButton(onClick = { profileSectionScreenLambda29(model, moduleActionState) }) { Text(t("confirm")) } }, dismissButton = { TextButton(onClick = { moduleAction = null }) { Text(t("cancel")) } }, title = { Text(action.label) }) }
    // One dialog serves both a pending row action and the password confirmation. When a row is
    // pending, confirming sends its action as "operation" with the row id; otherwise the form is
    // submitted. Either way both flags are cleared.
    if (pending != null || confirmPassword) AlertDialog(
        onDismissRequest = { pending = null; confirmPassword = false },
        confirmButton = {
            TextButton(onClick = {
                val row = pending
                if (row != null) model.saveProfile(JSONObject().put("operation", row.action).put("id", row.id)) else profileSectionScreenSubmit(values, page, model)
                pending = null
                confirmPassword = false
            }, modifier = Modifier.testTag("profile-confirm")) { Text(t("confirm")) }
        },
        dismissButton = { TextButton(onClick = { pending = null; confirmPassword = false }) { Text(t("cancel")) } },
        title = { Text(t("confirm")) },
        text = { profileSectionScreenLambda36(page, pendingState) },
    )
}
