package ee.renteren.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ContactMail
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.ViewList
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import java.util.Locale

import org.json.JSONObject

@Composable
private fun LazyItemScope.ProfileErrorItem(
    error: String,
    t: (String) -> String,
    dirty: Boolean,
    refresh: () -> Unit,
    discard: MutableState<Boolean>,
    refreshAfterDiscard: MutableState<Boolean>,
) {
    // Retrying over unsaved edits first asks to discard them; the refresh then runs from
    // onProfileClosed once the dialog closes.
    ProfileError(error, t) {
        if (dirty) {
            discard.value = true
            refreshAfterDiscard.value = true
        } else {
            refresh()
        }
    }
}

@Composable
private fun LazyItemScope.ProfileSaveButton(
    state: AccountState,
    values: SnapshotStateMap<String, Any?>,
    page: ProfilePage,
    model: AccountViewModel,
    dirty: Boolean,
    confirmPassword: MutableState<Boolean>,
    t: (String) -> String,
) {
    // Enabled only with unsaved changes and while no load or save is running, which blocks double
    // submits.
    Button({
        // The security section needs a password confirmation before submitting, so its values are
        // not sent from here.
        if (state.profileSection == "security") confirmPassword.value = true else submit(values, page, model)
    }, Modifier.testTag("profile-save"), enabled = dirty && !state.profileBusy && !state.profileLoading, shape = RoundedCornerShape(14.dp)) { Text(t("save")) }
}

private fun loadSection(model: AccountViewModel, state: AccountState) {
    model.loadProfileSection(state.profileSection, state.profileId, state.profileFilter, true)
}

private fun onProfileClosed(
    refresh: () -> Unit,
    state: AccountState,
    model: AccountViewModel,
    discard: MutableState<Boolean>,
    refreshAfterDiscard: MutableState<Boolean>,
) {
    discard.value = false
    // refreshAfterDiscard takes priority, so a discard started from the error retry reloads
    // instead of leaving the section.
    when {
        refreshAfterDiscard.value -> refresh()
        state.newAccount -> model.completedProfile()
        else -> model.closeProfileSection()
    }
}

private fun saveModule(model: AccountViewModel, moduleAction: MutableState<ProfileAction?>) {
    val action = moduleAction.value!!
    // Cleared before the input is parsed, so a malformed input still leaves no pending action
    // behind.
    moduleAction.value = null
    // The action's operation is written into its input, replacing any "operation" key already
    // there.
    val input = JSONObject(action.input).put("operation", action.operation)
    model.saveProfile(input)
}

@Composable
private fun ProfileHint(page: ProfilePage?, pending: MutableState<ProfileRow?>) {
    // A pending row shows its action label, or its title when that label is blank; otherwise the
    // page hint, or empty text.
    Text(pending.value?.let { it.actionLabel.ifBlank { it.title } } ?: page?.hint.orEmpty())
}

/**
 * A value like "yyyy-MM-dd HH:mm:ss" becomes ISO form by swapping the space for 'T'. A date with
 * no time part fails to parse and yields "".
 */
fun profileDate(value: String, language: String): String = runCatching {
    java.time.LocalDateTime.parse(value.replace(' ', 'T'))
        .format(
            java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
                .withLocale(Locale.forLanguageTag(language)),
        )
}.getOrDefault("")

/**
 * Unknown keys fall back to the Tune icon, and several keys share one icon.
 */
private fun profileIcon(key: String): ImageVector = when (key) {
    "personal" -> Icons.Outlined.PersonOutline
    "security" -> Icons.Outlined.VerifiedUser
    "devices" -> Icons.Outlined.Smartphone
    "notifications" -> Icons.Outlined.NotificationsNone
    "channels", "subscriptions" -> Icons.Outlined.Campaign
    "messages" -> Icons.Outlined.ChatBubbleOutline
    "contacts" -> Icons.Outlined.ContactMail
    "blocked" -> Icons.Outlined.Block
    "portfolio" -> Icons.Outlined.PhotoLibrary
    "leads" -> Icons.Outlined.Assignment
    "shops" -> Icons.Outlined.Storefront
    "ads" -> Icons.Outlined.ViewList
    "promotions", "tariffs" -> Icons.Outlined.LocalOffer
    "orders" -> Icons.Outlined.Inventory2
    "wallet" -> Icons.Outlined.AccountBalanceWallet
    "cash_purchases" -> Icons.Outlined.ReceiptLong
    "statistics" -> Icons.Outlined.BarChart
    "verification" -> Icons.Outlined.VerifiedUser
    "favorites" -> Icons.Outlined.FavoriteBorder
    "searches" -> Icons.Outlined.Bookmarks
    "reviews" -> Icons.Outlined.StarOutline
    "calendars", "autorenewal" -> Icons.Outlined.CalendarMonth
    "referral" -> Icons.Outlined.CardGiftcard
    "team" -> Icons.Outlined.Group
    "preferences" -> Icons.Outlined.Language
    "automation" -> Icons.Outlined.ChatBubbleOutline
    else -> Icons.Outlined.Tune
}
