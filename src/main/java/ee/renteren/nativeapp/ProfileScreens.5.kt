package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

// State accessors for the profile section screen.

private fun getDiscard(discard: MutableState<Boolean>): Boolean = discard.value

private fun setDiscard(discard: MutableState<Boolean>, value: Boolean) {
    discard.value = value
}

private fun getRefreshAfterDiscard(refreshAfterDiscard: MutableState<Boolean>): Boolean =
    refreshAfterDiscard.value

private fun setRefreshAfterDiscard(refreshAfterDiscard: MutableState<Boolean>, value: Boolean) {
    refreshAfterDiscard.value = value
}

private fun getPending(pending: MutableState<ProfileRow?>): ProfileRow? = pending.value

internal fun setPending(pending: MutableState<ProfileRow?>, row: ProfileRow?) {
    pending.value = row
}

private fun getModuleAction(moduleAction: MutableState<ProfileAction?>): ProfileAction? = moduleAction.value

internal fun setModuleAction(moduleAction: MutableState<ProfileAction?>, action: ProfileAction?) {
    moduleAction.value = action
}

private fun getConfirmPassword(confirmPassword: MutableState<Boolean>): Boolean = confirmPassword.value

private fun setConfirmPassword(confirmPassword: MutableState<Boolean>, value: Boolean) {
    confirmPassword.value = value
}

// Reloads the current section with its id and filter.
private fun AccountViewModel.profileSectionBackAction(state: AccountState) {
    loadProfileSection(state.profileSection, state.profileId, state.profileFilter)
}

private fun profileSectionBackHandler(
    state: AccountState,
    dirty: Boolean,
    model: AccountViewModel,
    page: ProfilePage?,
    discard: MutableState<Boolean>,
    refreshAfterDiscard: MutableState<Boolean>,
) {
    // Back does nothing at all while a save or load is busy. The branch order matters: unsaved
    // edits come first, then finishing a new account, then parent navigation.
    if (!state.profileBusy) when {
        dirty -> {
            setDiscard(discard, true)
            // False marks a discard started by back, not by refresh.
            setRefreshAfterDiscard(refreshAfterDiscard, false)
        }
        state.newAccount -> model.completedProfile()
        page?.parent in NativeNavigation.sections -> model.loadProfileSection(page!!.parent)
        state.profileSection == "channel" -> model.loadProfileSection("channels")
        else -> model.closeProfileSection()
    }
}

private fun submitProfile(
    values: SnapshotStateMap<String, Any?>,
    page: ProfilePage?,
    model: AccountViewModel,
) {
    val data = JSONObject()
    // org.json drops a key whose value is null, so null fields are left out.
    values.forEach { (key, value) -> data.put(key, value) }
    // These are written after the form values, so they replace any keys named revision or id. With
    // no page loaded, an empty revision and id 0 are sent.
    data.put("revision", page?.revision ?: "")
        .put("id", page?.id ?: 0)
    model.saveProfile(data)
}

private fun profileSectionRefreshHandler(
    dirty: Boolean,
    refresh: () -> Unit,
    discard: MutableState<Boolean>,
    refreshAfterDiscard: MutableState<Boolean>,
) {
    if (dirty) {
        setDiscard(discard, true)
        // Refresh waits until the user confirms the discard.
        setRefreshAfterDiscard(refreshAfterDiscard, true)
    } else refresh()
}
