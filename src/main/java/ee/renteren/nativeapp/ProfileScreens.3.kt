package ee.renteren.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ContactMail
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileHubScreen(
    model: AccountViewModel,
    t: (String) -> String,
    publicProfile: (String) -> Unit,
    businessSection: (String) -> Unit,
    messages: () -> Unit,
    favorites: () -> Unit,
) {
    // Each new state emission recomposes the whole screen.
    val state = model.state.collectAsState().value
    // Plain remember keeps these flags across recompositions but not across a configuration
    // change.
    val devices = remember { mutableStateOf(false) }
    val logout = remember { mutableStateOf(false) }
    // Null means no session is waiting for revoke confirmation.
    val disconnect = remember { mutableStateOf<DeviceSession?>(null) }
    Scaffold { padding ->
        LazyColumn(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(
                        horizontal = 16.dp,
                        vertical = 12.dp,
                    )
                    .testTag("account-hub"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The summary is shown only once a profile is present.
            state.profile?.let { profile ->
                item(key = "profile-summary") {
                    ProfileSummary(
                        state = state,
                        profile = profile,
                        t = t,
                        openPublicProfile = { publicProfile(profile.id) },
                    )
                }
            }
            // The spinner appears while any section loads, above the hub entries or section rows.
            if (state.loadingSection != null) {
                item(key = "profile-loading") { CircularProgressIndicator() }
            }
            state.profileHubError?.let { error ->
                item(
                    key = "profile-error",
                ) {
                    ProfileError(
                        code = error,
                        t = t,
                        retry = remember(model) { model::retryProfileSection },
                    )
                }
            }
            // Hub entries and the bottom buttons show only at the top level. Once a section is
            // set, only the "actors" and "contacts" branches add rows, so any other section id
            // leaves just the summary, spinner and error.
            if (state.profileSection == null) {
                profileHubEntries(t, state.role).forEach { entry ->
                    item(key = "profile-entry-${entry.id}") {
                        ListItem(
                            headlineContent = { Text(entry.label) },
                            leadingContent = {
                                Icon(entry.icon, contentDescription = null)
                            },
                            supportingContent = if (entry.subtitle.isBlank()) null else
                                ({ Text(entry.subtitle) }),
                            trailingContent = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                            modifier =
                                Modifier.testTag("profile-entry-${entry.id}").clickable {
                                    // A mode not listed here makes the row's click do nothing.
                                    when (entry.mode) {
                                        "favorites" -> favorites()
                                        "business" -> businessSection(entry.id)
                                        "native" -> model.loadProfileSection(entry.id)
                                        "contacts" -> model.loadProfileSection("contacts")
                                        "messages" -> messages()
                                        "devices" -> {
                                            // The sheet opens before the request, so it first
                                            // lists state.sessions as they stand and updates when
                                            // the model publishes new ones.
                                            setDevicesVisible(devices, true)
                                            model.sessions()
                                        }
                                    }
                                },
                        )
                    }
                }
                item(key = "profile-devices") {
                    TextButton(
                        onClick = {
                            setDevicesVisible(devices, true)
                            model.sessions()
                        },
                        modifier = Modifier.testTag("profile-devices"),
                    ) {
                        Text(t("devices"))
                    }
                }
                item(key = "profile-logout") {
                    TextButton(
                        onClick = remember { { setLogoutPending(logout, true) } },
                        modifier = Modifier.testTag("account-logout"),
                        enabled = !state.busy,
                    ) {
                        Text(
                            t("signout"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
            if (state.profileSection == "actors") {
                items(state.actors, key = { actor -> "profile-actor-${actor.id}" }) { row ->
                    ListItem(
                        headlineContent = { Text(row.name) },
                        supportingContent = { Text(row.handle) },
                        leadingContent = { ActorAvatar(row, Modifier.width(40.dp).height(40.dp)) },
                        trailingContent = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                        modifier = Modifier.testTag("profile-actor-${row.id}").clickable { publicProfile(row.id) },
                    )
                }
            }
            if (state.profileSection == "contacts") {
                items(state.contacts, key = { row -> "profile-contact-${row.id}" }) { row ->
                    ListItem(
                        modifier = Modifier.testTag("profile-contact-${row.id}"),
                        headlineContent = { Text(row.name) },
                        supportingContent = { Text(row.email) },
                        leadingContent = { ActorAvatar(row.toActor(), Modifier.width(40.dp).height(40.dp)) },
                    )
                }
            }
        }
    }
    // The sheet stays up until dismissed, and dismissing only hides it without clearing the
    // sessions.
    if (devices.value) {
        ModalBottomSheet(onDismissRequest = { setDevicesVisible(devices, false) }) {
            LazyColumn {
                items(
                    state.sessions,
                    key = {
                        row ->
                        "profile-device-${row.id}"
                    },
                ) { row ->
                    ListItem(
                        modifier = Modifier.testTag("profile-device-${row.id}"),
                        headlineContent = { Text(row.device) },
                        supportingContent = {
                            Text(
                                listOf(row.network, row.location)
                                    .filter {
                                        // Blank parts are dropped so no stray separator shows.
                                        // ("A", "") gives "A" and ("A", "B") gives "A · B".
                                        value ->
                                        value.isNotBlank()
                                    }
                                    .joinToString(" · "),
                            )
                        },
                        trailingContent = {
                            IconButton(
                                onClick = remember(row) { { setDisconnectSession(disconnect, row) } },
                                modifier = Modifier.testTag("revoke-${row.id}"),
                                enabled = !state.busy,
                            ) {
                                Icon(Icons.Outlined.Logout, contentDescription = t("disconnect"))
                            }
                        },
                    )
                }
            }
        }
    }
    // Confirms either signing out or revoking the selected device session.
    if (isLogoutPending(logout) || selectedDisconnect(disconnect) != null) {
        // One dialog serves both actions. If a logout and a session are both pending, the logout
        // wins, and any close clears both so the dialog does not reopen for the leftover one.
        AlertDialog(
            onDismissRequest = {
                setLogoutPending(logout, false)
                setDisconnectSession(disconnect, null)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (isLogoutPending(logout)) {
                            model.logout()
                        } else {
                            // The session is read again at click time. If it was cleared
                            // meanwhile, the confirm only closes the dialog and revokes nothing.
                            selectedDisconnect(disconnect)?.let { session -> model.revoke(session.id) }
                        }
                        setLogoutPending(logout, false)
                        setDisconnectSession(disconnect, null)
                    },
                ) {
                    Text(t("confirm"))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        setLogoutPending(logout, false)
                        setDisconnectSession(disconnect, null)
                    },
                ) {
                    Text(t("cancel"))
                }
            },
            title = { Text(t(if (isLogoutPending(logout)) "signout" else "disconnect")) },
            text = {
                Text(
                    if (isLogoutPending(logout)) {
                        t("confirm_logout")
                    } else {
                        // The body falls back to an empty text if the session was cleared.
                        selectedDisconnect(disconnect)?.device ?: ""
                    },
                )
            },
        )
    }
}

/**
 * Shows the error code as given, untranslated, with a retry button.
 */
@Composable
private fun ProfileError(
    code: String,
    t: (String) -> String,
    retry: () -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The error text is shown as-is, without passing it through t.
    Text(
        text = code,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.testTag("profile-error"),
    )
    TextButton(
        onClick = retry,
        modifier = Modifier.testTag("profile-retry"),
    ) {
        Text(
            t(
                "retry",
            ),
        )
    }
}

/**
 * Entries appear in the order they are added. With no matching role there are 6 entries, an
 * applicant gets 7 (adds favorites) and a respondent gets 10 (favorites, actors, messaging,
 * contacts).
 */
private fun profileHubEntries(
    t: (String) -> String,
    role: String?,
) = buildList {
    add(
        ProfileEntry(
            id = "account",
            label = t("account"),
            icon = Icons.Outlined.Person,
            mode = "business",
        ),
    )
    add(
        ProfileEntry(
            id = "security",
            label = t("security"),
            icon = Icons.Outlined.Lock,
            mode = "business",
        ),
    )
    add(
        ProfileEntry(
            id = "messages",
            label = t("messages"),
            icon = Icons.Outlined.Mail,
            mode = "messages",
        ),
    )
    // Favorites is shown to both respondent and applicant roles.
    if (role == "respondent" || role == "applicant") {
        add(
            ProfileEntry(
                id = "favorites",
                label = t("favorites"),
                icon = Icons.Outlined.Star,
                mode = "favorites",
            ),
        )
    }
    add(
        ProfileEntry(
            id = "notifications",
            label = t("notifications"),
            icon = Icons.Outlined.Notifications,
            mode = "business",
        ),
    )
    add(
        ProfileEntry(
            id = "appearance",
            label = t("theme"),
            icon = Icons.Outlined.Palette,
            mode = "business",
        ),
    )
    // Actors, messaging and contacts are shown only to the respondent role.
    if (role == "respondent") {
        add(
            ProfileEntry(
                id = "actors",
                label = t("actors"),
                icon = Icons.Outlined.Storefront,
                mode = "business",
            ),
        )
        add(
            ProfileEntry(
                id = "messaging",
                label = t("messaging"),
                icon = Icons.Outlined.ContactMail,
                mode = "business",
            ),
        )
        add(
            ProfileEntry(
                id = "contacts",
                label = t("contacts"),
                icon = Icons.Outlined.AccountCircle,
                mode = "contacts",
            ),
        )
    }
    add(
        ProfileEntry(
            id = "privacy",
            label = t("profile_privacy"),
            icon = Icons.Outlined.PrivacyTip,
            mode = "business",
        ),
    )
}

private fun setDevicesVisible(
    devices: MutableState<Boolean>,
    value: Boolean,
) {
    devices.value = value
}

private fun setDisconnectSession(
    disconnect: MutableState<DeviceSession?>,
    value: DeviceSession?,
) {
    disconnect.value = value
}

private fun isLogoutPending(logout: MutableState<Boolean>): Boolean = logout.value

private fun setLogoutPending(
    logout: MutableState<Boolean>,
    value: Boolean,
) {
    logout.value = value
}

private fun selectedDisconnect(disconnect: MutableState<DeviceSession?>): DeviceSession? = disconnect.value
