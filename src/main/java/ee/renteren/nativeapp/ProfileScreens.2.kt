package ee.renteren.nativeapp

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.ModeComment
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.BusinessCenter
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.DevicesOther
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationImportant
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Callbacks and settings for the profile hub. forcedSection is compared with every navigation
 * target, so a tap that resolves to the section already held there reloads it or does nothing
 * instead of opening it again. Every callback defaults to a no-op.
 */
internal data class ProfileHubActions(
    val forcedSection: String? = null,
    val openSection: (String?) -> Unit = {},
    val openSectionId: (String?, String) -> Unit = { _, _ -> },
    val openChat: (String?, String, String, String) -> Unit = { _, _, _, _ -> },
    val help: (() -> Unit)? = null,
    val language: String = "et",
)

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun ProfileHubScreen(
    model: AccountViewModel,
    actions: ProfileHubActions = ProfileHubActions(),
) {
    // Copy comes from the state's language, while the header, the rating text and help use
    // actions.language, so the two can differ.
    val state by model.state.collectAsState()
    val language = state.language
    val t = { key: String -> AccountCopy.text(language, key) }
    val logout = remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf(false) }
    val refreshState = rememberPullToRefreshState()
    fun openDevices() {
        model.clearError()
        devices.value = true
    }

    // If the id is already the forced section, it is reloaded in place rather than opened a second
    // time. Otherwise the current forced section is passed along with the new id.
    fun openSection(id: String) {
        if (actions.forcedSection == id) {
            model.reloadProfileSection(id)
            return
        }
        actions.openSectionId(actions.forcedSection, id)
    }

    // A non-null settings target always ends here, even when it equals forcedSection and nothing
    // is opened. Only a null target falls back to opening the section by entry id.
    fun openSettings(entry: ProfileEntry) {
        NativeNavigation.openSettingsEntry(entry)?.let { target ->
            if (target != actions.forcedSection) actions.openSection(target)
            return
        }
        openSection(entry.id)
    }

    fun openNotifications(entry: ProfileEntry) {
        // notification_delivery builds its target from the profile. With no profile loaded it
        // falls through to the generic notifications lookup below.
        if (entry.id == "notification_delivery" && state.profile != null) {
            if (NativeNavigation.notificationsUri(state.profile!!) != actions.forcedSection) {
                actions.openSection(NativeNavigation.notificationsUri(state.profile!!))
            }
            return
        }
        NativeNavigation.openNotificationsEntry(entry)?.let { target ->
            if (target != actions.forcedSection) actions.openSection(target)
            return
        }
        openSection(entry.id)
    }

    // A null public-profile target, or one equal to forcedSection, opens nothing.
    fun openPublic(profile: AccountProfile) {
        NativeNavigation.openPublicProfile(profile)?.let { target ->
            if (target != actions.forcedSection) actions.openSection(target)
        }
    }

    // The error is cleared before any navigation. A Primary entry with an id not listed below does
    // nothing, and business_messages opens the same chat as messages.
    fun openEntry(entry: ProfileEntry) {
        model.clearError()
        when (NativeNavigation.mode(entry)) {
            NativeMode.Primary -> when (entry.id) {
                "messages", "business_messages" -> actions.openChat(actions.forcedSection, "messages", "", "")
                "favorites" -> actions.openChat(actions.forcedSection, "favorites", "", "")
                "devices" -> openDevices()
            }
            NativeMode.Settings -> openSettings(entry)
            NativeMode.Notifications -> openNotifications(entry)
            NativeMode.Web -> actions.openSection(NativeNavigation.sectionUri(entry))
            NativeMode.Unsupported -> Unit
        }
    }

    val selectAvatar = rememberAvatarPicker(model)
    // With no forced section the whole workspace is reloaded, and runCatching keeps a failed load
    // from throwing out of the refresh. With a forced section only that section is reloaded.
    suspend fun refreshProfile() {
        if (actions.forcedSection == null) runCatching { model.loadWorkspace().await() }
        else model.reloadProfileSection(actions.forcedSection)
    }
    // The device sessions screen replaces the whole hub, including the refresh box and the logout
    // dialog, until its back callback clears the flag.
    if (devices.value) {
        DeviceSessionsScreen(model, { devices.value = false }, {})
        return
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TwoPaneProfileScaffold(
            "",
            selected = actions.forcedSection != null,
            openSection = {
                model.clearError()
                actions.openSection(it)
            },
        ) {
        Box(Modifier.fillMaxSize()) {
            PullToRefreshBox(
                isRefreshing = state.workspaceLoading || state.profileBusy,
                state = refreshState,
                modifier = Modifier.fillMaxSize(),
                onRefresh = { model.selectProfileTab(0); kotlinx.coroutines.GlobalScope.launch { refreshProfile() } },
                indicator = {
                    PullToRefreshDefaults.LoadingIndicator(
                        state = refreshState,
                        isRefreshing = state.workspaceLoading || state.profileBusy,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                },
            ) {
            // The full-screen spinner shows only on the first load. Once a workspace exists,
            // reloads keep the list on screen under the pull indicator.
            when {
                state.workspaceLoading && state.workspace == null -> FullScreenLoading()
                // A finished load with no workspace shows the empty state, whose retry runs the
                // same refresh as pulling.
                state.workspace == null -> RenterenStateView(
                    icon = Icons.Outlined.AccountCircle,
                    title = t("empty_title"),
                    body = t("empty_body"),
                    actionLabel = RenterenCopy.Actions.retry,
                    onAction = { kotlinx.coroutines.GlobalScope.launch { refreshProfile() } },
                )
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 104.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        profileHubItems(state, actions.help, actions.language, model, selectAvatar, t, ::openPublic, actions.openSection, { actions.openChat("messages", "messages", "", "") }, { actions.openChat("favorites", "favorites", "", "") }, devices, logout)
                    }
                }
            }
            }
        }
        }
        // The flag is cleared before logout runs, so the dialog closes whatever logout does to the
        // state.
        if (logout.value) {
            RenterenDialog(
                onDismissRequest = { logout.value = false },
                title = t("logout"),
                body = t("logout_body"),
                actionLabel = t("logout"),
                destructive = true,
                onAction = {
                    logout.value = false
                    model.logout()
                },
            )
        }
    }
}

/**
 * The item order is fixed: header, profile card, loading slot, error, balance, entry groups,
 * device fallback, help, logout.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
private fun LazyListScope.profileHubItems(
    state: AccountState,
    help: (() -> Unit)?,
    language: String,
    model: AccountViewModel,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    t: (String) -> String,
    publicProfile: (AccountProfile) -> Unit,
    businessSection: (String) -> Unit,
    messages: () -> Unit,
    favorites: () -> Unit,
    devices: MutableState<Boolean>,
    logout: MutableState<Boolean>
) {
    item {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                ProfileWebsiteCopy.text(language, "title"),
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // A quick icon appears only when the workspace has that entry and navigation supports
            // it. The first matching entry is used.
            state.workspace?.entries?.firstOrNull { it.id == "notifications" && NativeNavigation.supports(it) }?.let {
                IconButton({ openNotificationsEntry(model, it) }, Modifier.testTag("profile-quick-notifications")) { Icon(Icons.Outlined.Notifications, it.title, tint = RenterenDesign.action) }
            }
            state.workspace?.entries?.firstOrNull { it.id == "personal" && NativeNavigation.supports(it) }?.let {
                IconButton({ openSettingsEntry(model, it) }, Modifier.testTag("profile-quick-settings")) { Icon(Icons.Outlined.Settings, it.title, tint = RenterenDesign.action) }
            }
        }
    }
    state.profile?.let { profile ->
        item {
            Surface(color = Color.White, shape = RoundedCornerShape(22.dp)) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // The picker is limited to image MIME types. It is disabled while a
                        // profile action is busy so a second upload cannot start.
                        Surface(onClick = { avatarPicker.launch("image/*") }, modifier = Modifier.size(64.dp).testTag("profile-avatar"), enabled = !state.profileBusy, shape = RoundedCornerShape(17.dp), color = MaterialTheme.colorScheme.surface) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                // A blank avatar shows the placeholder. A URL that fails to load
                                // shows the brand mark instead.
                                if (profile.avatar.isNotBlank()) AsyncImage(profile.avatar, null, Modifier.fillMaxSize(), error = painterResource(R.drawable.brand_mark), contentScale = ContentScale.Crop) else RenterenAvatar(Modifier.fillMaxSize().padding(10.dp))
                                // While busy, the spinner takes the place of the camera badge.
                                if (state.profileBusy) CircularProgressIndicator(Modifier.size(25.dp)) else Surface(Modifier.align(Alignment.BottomEnd), shape = RoundedCornerShape(topStart = 7.dp), color = RenterenDesign.pale) { Icon(Icons.Outlined.PhotoCamera, t("photo"), Modifier.padding(4.dp).size(15.dp), tint = RenterenDesign.action) }
                            }
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(profile.name, Modifier.testTag("profile-name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            // The rating only opens reviews when the workspace offers that section.
                            Row(
                                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = state.workspace?.entries?.any { it.id == "reviews" } == true) { model.loadProfileSection("reviews") }.padding(vertical = 4.dp).testTag("profile-rating"),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) { Icon(Icons.Outlined.StarOutline, null, Modifier.size(17.dp), tint = RenterenDesign.action); Text(" " + String.format(Locale.forLanguageTag(language),"%.1f", profile.rating) + " · " + profile.reviews + " " + AccountCopy.text(language, "reviews"), fontSize = 13.sp) }
                            if (profile.verified) Text(AccountCopy.text(language, "verified"), color = RenterenDesign.success, fontSize = 12.sp)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { TextButton({ openPublicProfile(publicProfile, profile) }, Modifier.testTag("profile-public")) { Text(ParityCopy.text(language, "open_public_profile"), style = MaterialTheme.typography.labelLarge); Icon(Icons.Outlined.ChevronRight, null) } }
                }
            }
        }
    }
    // This empty item draws nothing, but it still takes a 12 dp spacing slot while the workspace
    // loads.
    if (state.workspaceLoading) item {}
    state.profileError?.let { item { profileErrorItem(it, t, model, this) } }
    state.workspace?.let { workspace ->
        workspace.balance?.let { balance -> item { Surface(onClick = { model.loadProfileSection("wallet") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = RenterenDesign.canvas) { Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Icon(Icons.Outlined.AccountBalanceWallet, null, tint = RenterenDesign.action); Text(workspace.entries.firstOrNull { it.id == "wallet" }?.title.orEmpty(), Modifier.weight(1f)); Text(balance, fontWeight = FontWeight.Bold) } } } }
        // Groups with no entries are skipped, so a header never appears without rows.
        profileGroups(workspace.entries).forEach { (group, entries) ->
            if (entries.isNotEmpty()) {
                // Business groups are labelled by the workspace, the others by the copy table.
                item { Text(if (group == "business") workspace.groups[group].orEmpty() else t("group_$group"), color = RenterenDesign.muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge) }
                // A divider follows every row except the last. The devices row reuses the
                // "account-devices" tag of the fallback button below, and the two never show at
                // once.
                item { Surface(shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, RenterenDesign.line)) { Column { entries.forEachIndexed { index, entry -> val rowModifier = Modifier.heightIn(min = 52.dp).testTag(if (entry.id == "devices") "account-devices" else "profile-entry-" + entry.id).clickable { openProfileEntry(entry, businessSection, messages, favorites, model, devices) }; ListItem(
                        headlineContent = { Text(entry.title, style = MaterialTheme.typography.bodyMedium) },
                        modifier = rowModifier,
                        leadingContent = { Icon(profileIcon(entry.id), null, Modifier.size(21.dp), tint = RenterenDesign.action) },
                        trailingContent = { Icon(Icons.Outlined.ChevronRight, null) },
                        colors = ListItemDefaults.colors(containerColor = Color.White),
                    ); if (index < entries.lastIndex) HorizontalDivider(Modifier.padding(start = 54.dp), color = RenterenDesign.line) } } } }
            }
        }
    }
    // Without a workspace there are no entry rows. This button keeps device sessions reachable.
    if (state.workspace == null) item { OutlinedButton(onClick = { openDevices(model, devices) }, Modifier.fillMaxWidth().testTag("account-devices")) { Text(t("devices")) } }
    // The help row exists only when a help callback is supplied.
    help?.let { open -> item { Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) { ListItem(headlineContent = { Text(HelpCopy.text(language, "help")) }, modifier = Modifier.testTag("profile-help").clickable(onClick = open), supportingContent = { Text(HelpCopy.text(language, "hint")) }, leadingContent = { Icon(Icons.AutoMirrored.Outlined.HelpOutline, null) }, trailingContent = { Icon(Icons.Outlined.ChevronRight, null) }) } } }
    item { logoutItem(state, logout, t, this) }
}

/**
 * Business and personal variants of an entry share one icon. Unknown ids get the article icon.
 */
internal fun profileIcon(id: String) = when (id) {
    "impersonation_banner" -> Icons.Outlined.NotificationImportant
    "notification_delivery" -> Icons.Outlined.NotificationsActive
    "business_messages", "messages" -> Icons.AutoMirrored.Outlined.Chat
    "personal" -> Icons.Outlined.AccountCircle
    "business_cases", "watchlisted_cases" -> Icons.Outlined.Assignment
    "business_listings", "listings" -> Icons.Outlined.Storefront
    "business_contacts", "contacts" -> Icons.Outlined.Contacts
    "referrals" -> Icons.AutoMirrored.Outlined.ModeComment
    "notification_settings" -> Icons.Outlined.Notifications
    "privacy" -> Icons.Outlined.Lock
    "business_settings" -> Icons.Outlined.BusinessCenter
    "business_documents", "documents" -> Icons.Outlined.FolderOpen
    "business_disputes", "disputes" -> Icons.Outlined.ReportProblem
    "purchases" -> Icons.Outlined.ShoppingBag
    "sales" -> Icons.AutoMirrored.Outlined.TrendingUp
    "reviews" -> Icons.Outlined.RateReview
    "favorites" -> Icons.Outlined.StarOutline
    "security" -> Icons.Outlined.Security
    "devices" -> Icons.Outlined.DevicesOther
    "billing", "wallet" -> Icons.Outlined.AccountBalanceWallet
    else -> Icons.Outlined.Article
}

/**
 * Sessions are requested before the flag is set, so the device screen opens with a load already
 * started. The hub's own openDevices only clears the error.
 */
private fun openDevices(model: AccountViewModel, devices: MutableState<Boolean>) {
    model.loadDeviceSessions(); devices.value = true
}

@Composable
private fun logoutItem(
    state: AccountState,
    logout: MutableState<Boolean>,
    t: (String) -> String,
    scope: LazyItemScope
) {
    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
        AnimatedVisibility(state.profileError != null) {
            Text(state.profileError.orEmpty(), color = MaterialTheme.colorScheme.error)
        }
        // Logout cannot be started while a profile action is busy.
        OutlinedButton(
            onClick = { logout.value = true },
            enabled = !state.profileBusy,
            modifier = Modifier.fillMaxWidth()
        ) { Text(t("logout")) }
    }
}
