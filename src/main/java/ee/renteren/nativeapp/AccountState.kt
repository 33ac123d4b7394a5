/*
 * Holds a single immutable snapshot of account state: sign-in and restore flags, the profile,
 * paged favorites, device sessions, the profile workspace and page, the sign-in challenge, policy,
 * contact settings and locations, plus an error message. As a data class, each change is made with
 * copy, which yields a new value and leaves earlier snapshots unchanged.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.Listing

/**
 * The defaults describe the state before restoring ends: restoring is true, signedIn is false,
 * every list and set is empty, and the nullable objects are null. Favorites start at page 1 with
 * hasMore false. favoriteIds and saving are sets, so adding the same id twice keeps one entry.
 */
data class AccountState(
    val restoring: Boolean = true,
    val signedIn: Boolean = false,
    val busy: Boolean = false,
    val profile: AccountProfile? = null,
    val favoriteIds: Set<Int> = emptySet(),
    val saving: Set<Int> = emptySet(),
    val favorites: List<Listing> = emptyList(),
    val favoritePage: Int = 1,
    val hasMore: Boolean = false,
    val favoritesLoading: Boolean = false,
    val favoritesError: Boolean = false,
    val sessions: List<DeviceSession> = emptyList(),
    val sessionsLoading: Boolean = false,
    val workspace: ProfileWorkspace? = null,
    val workspaceLoading: Boolean = false,
    val profilePage: ProfilePage? = null,
    val profileSection: String = "",
    val profileId: Int = 0,
    val profileFilter: String = "",
    val profileLoading: Boolean = false,
    val profileBusy: Boolean = false,
    val profileError: String? = null,
    val profileSaved: Boolean = false,
    val googleUrl: String? = null,
    val googlePending: Boolean = false,
    val onboarding: String = "",
    val challenge: AuthChallenge? = null,
    val policy: AccountPolicy? = null,
    val policyLoading: Boolean = false,
    val newAccount: Boolean = false,
    val contacts: ContactSettings? = null,
    val contactChallenge: ContactChallenge? = null,
    val locations: List<ProfileLocation> = emptyList(),
    val locationsLoading: Boolean = false,
    val error: String? = null,
)
