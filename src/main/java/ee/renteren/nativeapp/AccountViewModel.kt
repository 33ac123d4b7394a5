/*
 * Keeps the account state for the app's screens in one StateFlow and runs every account server
 * call through the repository on viewModelScope. The sign-in paths are password login, email
 * onboarding, Google and contact confirmation; each persists its result first and then replaces
 * the whole AccountState, while forget wipes memory and the vault on sign-out. An epoch counter
 * moves with each sign-in step, Google cancel and forget, and launched requests copy it so that
 * results for an older account are dropped. The language and the profile and location generation
 * counters play the same role for narrower changes. The feature sessions get their network calls
 * through authenticated, so they share the token, the language and the 401 handling, and profile
 * and favourite loads share favoritesMutex so they never interleave.
 */
package ee.renteren.nativeapp

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The defaults build a repository and two vaults; the second, named "oauth", gets an allow check
 * that holds only when GooglePending.parse returns non-null for the stored value.
 */
class AccountViewModel @JvmOverloads constructor(
    application: Application,
    internal val repository: AccountData = AccountRepository(),
    internal val vault: SessionStore = SessionVault(application),
    internal val googleVault: SessionStore = SessionVault(
        application,
        name = "oauth",
        allow = { GooglePending.parse(it) != null },
    ),
) : AndroidViewModel(application) {
    // Only this class and its internal helpers write here; screens observe the read-only state
    // view. Sign-in and sign-out assign a fresh AccountState instead of copying, so no field of
    // the previous account carries over.
    internal val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable.asStateFlow()
    // Starts from the stored "language" preference, else the device language, and falls back to
    // "et" when the value is not a key of UiCopy.languages; e.g. a stored "fr" becomes "et" if
    // that map has no "fr" key.
    private var language = application.getSharedPreferences("native_preferences", Context.MODE_PRIVATE)
        .getString("language", Locale.getDefault().language)
        ?.takeIf(UiCopy.languages::containsKey) ?: "et"
    // forget holds this lock around vault.clear, so the wipe does not overlap other work that
    // takes the same lock.
    internal val storageMutex = Mutex()
    // Serialises refresh, loadFavorites and favorite, so the profile count, the favourite ids and
    // the favourites list are each written by one request at a time.
    private val favoritesMutex = Mutex()
    // The session value passed to every repository call; null means signed out. Sign-in paths set
    // it only after persisting their result.
    private var token: String? = null
    // Account version. Launched requests copy it and drop their result when it no longer matches;
    // it moves in forget, login, openOnboarding, completeAccount, the Google steps and
    // confirmContact. Example: a request started at epoch 4 that returns after a bump to 5 is
    // ignored.
    internal var epoch = 0
    // Bumped when a profile section is opened, closed or cleared; a section request publishes only
    // while its captured value is still current, so only the newest load lands.
    private var profileGeneration = 0
    // Incremented for each location search; the new value is handed, together with the epoch, to
    // the searchLocations helper that runs the search.
    internal var locationGeneration = 0
    // A new section or contact load cancels the previous one through this job.
    private var profileJob: Job? = null
    // Cancelled when the next location search starts.
    private var locationJob: Job? = null
    // Cancelled by the next loadFavorites call, so an older page request cannot finish after a
    // newer one has started.
    private var favoriteJob: Job? = null
    // The Google sign-in waiting for its callback; set only after it was saved, and cleared when
    // the flow completes, is cancelled, switches to registration, or a restored token wins.
    private var google: GooglePending? = null
    /**
     * Every session call goes through authenticated, which supplies the current token and
     * language at call time.
     */
    internal val myListings = MyListingsSession(viewModelScope) { input, query ->
            authenticated { token, language -> loadMyListings(this, token, language, input, query) }
        }
    /**
     * Each draft store checks the stored value itself (its size and its "actor"); the sessions
     * compare the actor with the signed-in user.
     */
    val shops = ShopSession(
        scope = viewModelScope,
        request = ::shopRequest,
        upload = { id, kind, revision, key, bytes ->
            authenticated { token, language -> uploadShopPhoto(this, token, language, id, kind, revision, key, bytes) }
        },
        storage = SessionVault(application, "shop_draft", ::shopsValidator),
        actor = { state.value.profile?.id ?: 0 },
        image = { id, asset -> authenticated(loadShopImage(id, asset)) },
    )
    // Orders, reviews, checkout and the listing editor follow the shop pattern: a draft vault with
    // its own validator, and an actor that falls back to 0 while no profile is loaded.
    val orders = OrderSession(
        scope = viewModelScope,
        request = { input, query ->
            authenticated { token, language -> loadOrders(this, token, language, input, query) }
        },
        storage = SessionVault(application, "order_pending", ::ordersValidator),
        actor = { state.value.profile?.id ?: 0 },
        image = { photo ->
            authenticated { token, _ -> loadOrderImage(this, token, photo) }
        },
    )
    val reviews = ReviewSession(
        scope = viewModelScope,
        request = { input, query ->
            authenticated { token, language -> loadReviews(this, token, language, input, query) }
        },
        storage = SessionVault(application, "review_pending", ::reviewsValidator),
        actor = { state.value.profile?.id ?: 0 },
    )
    // Chat and cart keep no draft vault and no actor; their calls only pass through authenticated.
    internal val chat = ChatSession(
        scope = viewModelScope,
        request = { path, input, query ->
            authenticated { token, language -> ChatRequest(this, path, input, query)(token, language) }
        },
        upload = { id, bytes ->
            authenticated { token, language -> ChatPhotoRequest(this, id, bytes)(token, language) }
        },
        image = { id ->
            authenticated { token, language -> ChatImageRequest(this, id)(token, language) }
        },
    )
    // The cart hands over one request value, which becomes a CartRequest call with the current
    // token and language.
    val cart = CartSession(viewModelScope) { request ->
        authenticated { token, language -> CartRequest(this, request)(token, language) }
    }
    val checkout = CheckoutSession(
        scope = viewModelScope,
        request = { input, query ->
            authenticated { token, language -> CheckoutRequest(this, input, query)(token, language) }
        },
        storage = SessionVault(application, "checkout_pending", ::checkoutValidator),
        actor = { state.value.profile?.id ?: 0 },
    )
    // Like chat, its JSON calls take a path as well as input and query; its draft vault uses the
    // 100,000-character limit.
    val listingEditor = ListingEditorSession(
        scope = viewModelScope,
        request = { path, input, query ->
            authenticated { token, language -> ListingEditorJsonCall(this, path, input, query)(token, language) }
        },
        upload = { draft, request, bytes ->
            authenticated { token, language ->
                ListingEditorPhotoCall(this, draft, request, bytes)(token, language)
            }
        },
        image = { id ->
            authenticated { token, language -> ListingEditorImageCall(this, id)(token, language) }
        },
        storage = SessionVault(application, "listing_draft", ::listingEditorValidator),
        actor = { state.value.profile?.id ?: 0 },
    )

    init {
        // Restores the stored session before the first state is published.
        viewModelScope.launch {
            // Reads the stored token and then the pending Google sign-in on the IO dispatcher, one
            // after the other.
            token = withContext(Dispatchers.IO) { VaultLoad(this@AccountViewModel)() }
            google = withContext(Dispatchers.IO) { GooglePendingLoad(this@AccountViewModel)() }
            // A restored token takes precedence over a pending Google sign-in: the pending value
            // is dropped before the vault is cleared, so the published state never shows both.
            if (token != null) {
                google = null
                withContext(Dispatchers.IO) { GoogleVaultClear(this@AccountViewModel).run() }
            }
            // Restoring clears only after both stored values are read, so the UI never shows
            // signed-out while a saved token is still being loaded.
            mutable.update { it.copy(restoring = false, signedIn = token != null, googlePending = google != null) }
            // Only a restored session triggers the profile and favourite-id load.
            if (token != null) refresh()
        }
    }

    // Runs the block with the current session and language. A 401 signs the account out first;
    // a result that arrives after the account or language changed is dropped.
    private suspend fun <T> authenticated(block: suspend (String, String) -> T): T {
        // Throws before any network call when signed out, with a 401 ApiException, so callers see
        // the same status as for an expired session.
        val session = token ?: throw ApiException(401, "unauthenticated")
        // Captured before the call; fail compares it with epoch, so a 401 from a request of an
        // older account does not sign out the current one.
        val version = epoch
        val lang = language
        val result = try {
            block(session, lang)
        } catch (error: ApiException) {
            if (error.status == 401) {
                fail(error, version)
            }
            // Rethrown after the sign-out so the session that made the call also sees the failure.
            throw error
        }
        // Example: a call started with epoch 3 and "et" returns after setLanguage("en"); the
        // result is thrown away as a CancellationException, so it reaches callers as cancellation,
        // not as an error.
        if (version != epoch || lang != language) throw CancellationException("Account changed")
        return result
    }

    // Sends a listing-workspace operation object with the current session and language; the result
    // is the server's JSON.
    suspend fun listingRequest(input: JSONObject): JSONObject {
        return authenticated { session, lang ->
            repository.listingWorkspace(session, lang, input)
        }
    }

    // Changes only the preference stored in the profile, not the language this class uses for
    // requests.
    suspend fun saveLanguage(value: String) {
        listingRequest(
            JSONObject().put("operation", "language").put("language", value),
        )
        // Runs only after the server accepted the change; a failure propagates before this point
        // and leaves the local profile as it was.
        mutable.update { item ->
            item.copy(
                profile = item.profile?.copy(preferredLanguage = value),
            )
        }
    }

    // Serves as the shop session's request function, with the session and language supplied by
    // authenticated.
    suspend fun shopRequest(input: JSONObject?, query: Map<String, String>): JSONObject {
        return authenticated { session, lang ->
            repository.shops(
                token = session,
                language = lang,
                input = input,
                query = query,
            )
        }
    }

    // Accepts a stored shop draft only if it is at most 250,000 characters and parses as a JSON
    // object with a positive "actor". The length check runs first, so oversized text is never
    // parsed. Example: {"actor":0}, a missing actor and non-JSON text all give false.
    private fun shopsValidator(response: String): Boolean {
        return response.length <= 250_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    // The same rule as the shop check, with a 50,000-character limit.
    private fun ordersValidator(response: String): Boolean {
        return response.length <= 50_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    // The same rule as for orders, also at 50,000 characters.
    private fun reviewsValidator(response: String): Boolean {
        return response.length <= 50_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    // Checkout drafts are held to 20,000 characters under the same actor rule.
    private fun checkoutValidator(response: String): Boolean {
        return response.length <= 20_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    // Listing drafts may reach 100,000 characters under the same actor rule.
    private fun listingEditorValidator(response: String): Boolean {
        return response.length <= 100_000 &&
            runCatching {
                JSONObject(response).optInt("actor") > 0
            }.getOrDefault(false)
    }

    // Selecting the language already in use does nothing, so a repeated selection does not reset
    // any session.
    fun setLanguage(value: String) {
        if (value == language) return
        // Chat, cart, shops and my listings are reset before the field changes, while reviews and
        // orders are notified after it.
        chat.reset()
        cart.reset()
        shops.languageChanged()
        myListings.reset()
        // Any request started with the old language is discarded when it returns, because
        // authenticated compares against this field.
        language = value
        reviews.languageChanged()
        orders.languageChanged()
        // Reloads only what a signed-in user sees: favourites, the workspace and, if a profile
        // section is open, that section with its id and filter.
        if (token != null) {
            loadFavorites()
            loadWorkspace()
            if (state.value.profileSection.isNotEmpty()) {
                loadProfileSection(
                    state.value.profileSection,
                    state.value.profileId,
                    state.value.profileFilter,
                )
            }
        }
    }

    // Ignored when signed out or while another profile change is in flight; the busy flag keeps a
    // second upload from starting.
    fun uploadAvatar(uri: Uri) {
        val session = token ?: return
        if (state.value.profileBusy) return
        val version = epoch
        mutable.update { it.copy(profileBusy = true, profileError = null) }
        viewModelScope.launch {
            try {
                // Image conversion runs on the IO dispatcher; an IllegalArgumentException from it
                // or from the upload is reported as "invalid_image".
                val jpeg = withContext(Dispatchers.IO) {
                    jpegAvatar(uri)
                }
                val url = repository.avatar(session, language, jpeg)
                // Results from an older session are dropped
                if (version == epoch) {
                    mutable.update { current ->
                        current.copy(
                            profileBusy = false,
                            profile = current.profile?.copy(avatar = url)
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version == epoch) {
                    mutable.update { current ->
                        val mapped = if (error is IllegalArgumentException) "invalid_image" else errorCode(error)
                        current.copy(profileBusy = false, profileError = mapped)
                    }
                    // The error code is published before fail runs, so on a 401 the sign-out
                    // replaces it with "session_expired".
                    if (error is ApiException && error.status == 401) fail(error, version)
                }
            }
        }
    }

    // Clears the general error and marks the workspace as loading before the request starts.
    fun loadWorkspace() {
        val session = token ?: return
        val version = epoch
        val lang = language
        mutable.update { it.copy(workspaceLoading = true, error = null) }
        viewModelScope.launch {
            try {
                val data = repository.workspace(session, lang)
                // Ignore the response if the session or language changed meanwhile
                if (version == epoch && lang == language) {
                    mutable.update {
                        it.copy(workspaceLoading = false, workspace = data)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version == epoch && lang == language) {
                    mutable.update { current ->
                        current.copy(workspaceLoading = false, error = errorCode(error))
                    }
                    // fail is called only for a 401 here; any other error already has its code set
                    // in error.
                    if (error is ApiException && error.status == 401) fail(error, version)
                }
            }
        }
    }

    // Cancels the section load and bumps the generation, so a response already on its way cannot
    // reopen the section.
    fun closeProfileSection() {
        profileJob?.cancel()
        profileGeneration++
        mutable.update {
            it.copy(
                profileSection = "",
                profileBusy = false,
                profilePage = null,
                profileError = null,
                profileSaved = false
            )
        }
    }

    // ── Profile sections / orders / reviews / contacts ──

    // Results are only applied while no newer request, session or language change has happened.
    fun loadProfileSection(section: String, id: Int = 0, filter: String = "", append: Boolean = false, saved: Boolean = false) {
        // "ads", "orders", "reviews" and "contacts" go to their own sessions or loader; only the
        // other sections use the paged profileSection request below. "ads" also bumps the
        // generation, so an older paged load is dropped.
        if (section == "ads") {
            profileJob?.cancel()
            profileGeneration++
            mutable.update {
                it.copy(
                    profileSection = "ads",
                    profilePage = null, profileError = null, profileLoading = false,
                )
            }
            myListings.load()
            return
        }
        // Orders and reviews open their sessions without touching profileSection or the
        // generation.
        if (section == "orders") {
            orders.open()
            return
        }
        if (section == "reviews") {
            reviews.open()
            return
        }
        if (section == "contacts") {
            loadContacts(saved)
            return
        }
        val session = token ?: return
        // Appending needs an idle loader and a page that reports more rows; otherwise the call is
        // ignored, e.g. a second scroll event while page 2 is loading.
        if (append && (state.value.profileLoading || state.value.profilePage?.hasMore != true)) {
            return
        }
        profileJob?.cancel()
        val generation = ++profileGeneration
        // These locals shadow the fields; the checks below compare them with this@AccountViewModel
        // to detect a newer account or language.
        val epoch = this.epoch
        val language = this.language
        // Example: appending after page 2 requests page 3; a fresh load always starts at page 1
        // and clears the page on screen.
        val page = if (append) (state.value.profilePage?.page ?: 1) + 1 else 1
        mutable.update { it.copy(profileSection = section, profileId = id, profileFilter = filter, profileSaved = saved, profileLoading = true, profileError = null, profilePage = if (append) it.profilePage else null) }
        profileJob = viewModelScope.launch {
            try {
                val loaded = repository.profileSection(session, language, section, id, filter, page)
                if (generation != profileGeneration || epoch != this@AccountViewModel.epoch || language != this@AccountViewModel.language) {
                    return@launch
                }
                mutable.update { current ->
                    val merged = if (append) {
                        // Old rows come first and distinctBy keeps the first row per id: ids 1,2,3
                        // plus 3,4 give 1,2,3,4, with row 3 kept from the earlier page. Fields
                        // such as page and hasMore come from the new response.
                        val rows = ((current.profilePage?.rows ?: emptyList()) + loaded.rows).distinctBy { it.id }
                        loaded.copy(rows = rows)
                    } else {
                        loaded
                    }
                    current.copy(profilePage = merged, profileLoading = false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation != profileGeneration || epoch != this@AccountViewModel.epoch || language != this@AccountViewModel.language) {
                    return@launch
                }
                mutable.update { it.copy(profileLoading = false, profileError = errorCode(error)) }
                if (error is ApiException && error.status == 401) {
                    fail(error, epoch)
                }
            }
        }
    }

    // Contact loads also start a new profile generation and clear the old contacts and any pending
    // contact challenge; staleness is judged by epoch and generation only.
    private fun loadContacts(saved: Boolean = false) {
        val session = token ?: return
        val epoch = this.epoch
        val language = this.language
        val generation = ++profileGeneration
        profileJob?.cancel()
        mutable.update {
            it.copy(
                profileSection = "contacts",
                profileLoading = true,
                profileError = null,
                profileSaved = saved,
                contacts = null,
                contactChallenge = null,
            )
        }
        profileJob = viewModelScope.launch {
            try {
                val data = repository.contacts(session, language)
                if (epoch != this@AccountViewModel.epoch || generation != profileGeneration) {
                    return@launch
                }
                mutable.update {
                    it.copy(
                        profileLoading = false,
                        contacts = data,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (epoch != this@AccountViewModel.epoch || generation != profileGeneration) {
                    return@launch
                }
                mutable.update { it.copy(profileLoading = false, profileError = errorCode(error)) }
                if (error is ApiException && error.status == 401) {
                    fail(error, epoch)
                }
            }
        }
    }

    // Each call cancels the previous search and clears the list. The search runs in the
    // searchLocations helper, which gets the captured session, language, epoch and generation.
    fun searchLocations(query: String) {
        val session = token ?: return
        val epoch = this.epoch
        val generation = ++locationGeneration
        val language = this.language
        locationJob?.cancel()
        mutable.update { it.copy(profileError = null, locations = emptyList(), locationsLoading = true) }
        locationJob = viewModelScope.launch {
            searchLocations(this@AccountViewModel, query, session, language, epoch, generation)
        }
    }

    // Needs loaded contacts for their revision; a null location sends 0 for both city_id and
    // region_id.
    fun saveLocation(location: ProfileLocation?) {
        val current = state.value.contacts ?: return
        val version = epoch
        contactWrite { session, language ->
            repository.saveLocation(
                session,
                language,
                JSONObject()
                    .put("city_id", location?.id ?: 0)
                    .put("region_id", location?.regionId ?: 0)
                    .put("revision", current.revision),
            ).let { saved ->
                if (version == epoch) {
                    // profileSaved is set only when the updated contacts come back for the same
                    // account.
                    mutable.update { it.copy(contacts = saved, profileSaved = true) }
                }
            }
        }
    }

    // Does nothing while a contact write is in flight.
    fun resetContactChallenge() {
        if (!state.value.profileBusy) {
            mutable.update { it.copy(contactChallenge = null, profileError = null) }
        }
    }

    // Any kind other than "email" or "phone" is ignored. The target is trimmed before sending, and
    // the returned challenge is published only for the same account.
    fun requestContact(kind: String, target: String) {
        if (kind !in setOf("email", "phone")) return
        val version = epoch
        contactWrite { session, lang ->
            val grant = repository.contactChallenge(session, lang, kind, target.trim())
            if (version == epoch) mutable.updateAndGet {
                it.copy(contactChallenge = grant)
            }
        }
    }

    // Runs a contact change with the current session while the profile is marked busy.
    private fun contactWrite(block: suspend (String, String) -> Unit) {
        // Ignored when signed out or while profileBusy is set, so one contact write runs at a
        // time. The block publishes its own result; this wrapper only clears busy and maps errors.
        val session = token ?: return
        if (state.value.profileBusy) return
        val version = epoch
        val lang = language
        mutable.updateAndGet { it.copy(profileBusy = true, profileError = null, profileSaved = false) }
        viewModelScope.launch {
            try {
                block(session, lang)
                if (version == epoch) mutable.updateAndGet { it.copy(profileBusy = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version != epoch) return@launch
                mutable.updateAndGet {
                    it.copy(
                        profileBusy = false,
                        profileError = errorCode(error)
                    )
                }
                if (error is ApiException && error.status == 401) fail(error, version)
            }
        }
    }

    // Confirms a contact change with both six-digit codes. Malformed codes return without any
    // message, while an expired challenge sets "code_expired".
    fun confirmContact(sourceCode: String, targetCode: String) {
        val session = token ?: return
        val challenge = state.value.contactChallenge ?: return
        if (state.value.profileBusy) return
        // elapsedRealtime is the monotonic time since boot and is not affected by wall-clock
        // changes, so expiresAt must be on the same clock.
        val now = SystemClock.elapsedRealtime()
        if (now >= challenge.expiresAt) {
            mutable.updateAndGet {
                it.copy(profileError = "code_expired")
            }
            return
        }
        if (!sourceCode.matches(Regex("[0-9]{6}")) || !targetCode.matches(Regex("[0-9]{6}"))) return
        // Bumping epoch drops every other result still in flight, because the confirmation returns
        // a new token that replaces the current one.
        val version = ++epoch
        val lang = language
        mutable.updateAndGet { it.copy(profileBusy = true, profileError = null, profileSaved = false) }
        viewModelScope.launch {
            try {
                val login = repository.confirmContact(
                    session,
                    lang,
                    JSONObject()
                        .put("challenge", challenge.token)
                        .put("source_code", sourceCode)
                        .put("target_code", targetCode)
                )
                if (version != epoch) return@launch
                // The new login is persisted before the in-memory token changes; the epoch is
                // checked again afterwards because the write suspends.
                withContext(Dispatchers.IO) { ConfirmContactVaultSave(this@AccountViewModel, version, login).run() }
                if (version != epoch) return@launch
                token = login.token
                mutable.updateAndGet {
                    it.copy(
                        profile = login.profile,
                        profileBusy = false,
                        profileSaved = true,
                        contactChallenge = null
                    )
                }
                // Reloads contacts with saved=true, and the workspace, using the new token.
                loadContacts(true)
                loadWorkspace()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version != epoch) return@launch
                val errorName = errorCode(error)
                mutable.updateAndGet {
                    it.copy(
                        profileBusy = false,
                        profileError = errorName
                    )
                }
                if (error is ApiException && error.status == 401) fail(error, version)
            }
        }
    }

    // Building the request copy can throw JSONException straight to the caller, before anything is
    // launched.
    @Throws(JSONException::class)
    fun saveProfile(input: JSONObject) {
        val session = token ?: return
        if (state.value.profileBusy) return
        val version = epoch
        val generation = profileGeneration
        val section = state.value.profileSection
        val id = state.value.profileId
        val filter = state.value.profileFilter
        val lang = language
        // Copying through toString leaves the caller's object untouched when "section" is added.
        // Section, id and filter are captured so the same view reloads after the save.
        val request = JSONObject(input.toString()).put("section", section)
        mutable.updateAndGet { it.copy(profileBusy = true, profileError = null, profileSaved = false) }
        viewModelScope.launch {
            try {
                val logout = repository.saveProfile(session, lang, request)
                if (version != epoch) return@launch
                // When the repository returns true, the local session is dropped with forget
                // instead of reloading.
                if (!logout) {
                    mutable.updateAndGet { it.copy(profileBusy = false) }
                    refresh()
                    // refresh always runs, but the section reload is skipped if the user moved to
                    // another section or changed language during the save.
                    if (generation != profileGeneration || lang != language) return@launch
                    // Removing a calendar from "calendar_edit" returns to the "calendars" list
                    // instead of reloading the edit view.
                    if (
                        section == "calendar_edit" &&
                        request.optString("operation") == "remove"
                    ) {
                        loadProfileSection("calendars", saved = true)
                    } else {
                        loadProfileSection(section, id, filter, saved = true)
                    }
                } else {
                    forget()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version != epoch) return@launch
                mutable.updateAndGet {
                    it.copy(
                        profileBusy = false,
                        profileError = if (generation == profileGeneration) {
                            errorCode(error)
                        } else {
                            it.profileError
                        }
                    )
                }
                if (error is ApiException && error.status == 401) fail(error, version)
            }
        }
    }

    // Changes the request language without the resets and reloads that setLanguage performs.
    fun assignLanguage(value: String) { language = value }

    fun clearError() { mutable.update { it.copy(error = null) } }

    fun openOnboarding(purpose: String) {
        val current = mutable.value
        if (current.busy || current.googlePending || current.signedIn) return   // no restart over a live flow
        // Any other purpose throws IllegalArgumentException; the empty purpose leaves no flow
        // open, which requestCode then refuses.
        require(purpose in listOf("register", "recover", ""))
        // Incrementing epoch drops policy, code and account results still in flight from an
        // earlier flow.
        epoch++
        mutable.update {
            it.copy(onboarding = purpose, challenge = null, policy = null, policyLoading = false, error = null)
        }
        if (purpose == "register") loadPolicy()
    }

    /// Loads the active consent policy in the current language; a result for a stale
    /// epoch or language is dropped.
    fun loadPolicy() {
        // Needs no token, so it also works during onboarding and after a Google registration
        // redirect.
        val startedEpoch = epoch
        val requested = language
        mutable.update { it.copy(policyLoading = true, error = null) }
        viewModelScope.launch {
            try {
                val policy = repository.accountPolicy(requested)
                if (startedEpoch != epoch || requested != language) return@launch
                mutable.update { it.copy(policy = policy, policyLoading = false) }
            } catch (problem: CancellationException) {
                throw problem
            } catch (failure: Exception) {
                if (startedEpoch != epoch || requested != language) return@launch
                mutable.update { it.copy(policyLoading = false, error = errorCode(failure)) }
            }
        }
    }

    /// Requests an email code for the open onboarding flow.
    fun requestCode(email: String) {
        // Runs only with an onboarding purpose set and nothing busy, restoring or signed in; the
        // purpose and language are captured at the start.
        val current = mutable.value
        if (current.busy || current.restoring || current.signedIn || current.onboarding.isEmpty()) return
        val startedEpoch = epoch
        val purpose = current.onboarding
        val requested = language
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val challenge = repository.authChallenge(email.trim(), purpose, requested)
                // Only the epoch is checked, so a language change does not discard the challenge.
                if (startedEpoch != epoch) return@launch
                mutable.update { it.copy(busy = false, challenge = challenge) }
            } catch (problem: CancellationException) {
                throw problem
            } catch (failure: Exception) {
                if (startedEpoch != epoch) return@launch
                mutable.update { it.copy(busy = false, error = errorCode(failure)) }
            }
        }
    }

    /// Completes a begun account. Code, password rule, confirmation, name and consent
    /// (accepted box plus a loaded policy) are checked locally before the request.
    fun completeAccount(code: String, password: String, confirmation: String, name: String, accepted: Boolean, newsletter: Boolean) {
        // The checks run in the order written and the first hit is reported. Example: an expired
        // code with a weak password gives "code_expired"; a Google-verified challenge skips the
        // code check and both password checks.
        val challenge = mutable.value.challenge ?: return
        if (mutable.value.busy || mutable.value.signedIn) return
        val failure: String? = when {
            SystemClock.elapsedRealtime() >= challenge.expiresAt -> "code_expired"
            !challenge.googleVerified && !Regex("[0-9]{6}").matches(code) -> "invalid_code"
            !challenge.googleVerified && !validNewPassword(password) -> "weak_password"
            !challenge.googleVerified && password != confirmation -> "password_mismatch"
            challenge.purpose == "register" && name.isBlank() -> "invalid_name"
            // Registration also needs a loaded policy, whose version is sent as policy_version;
            // for recovery, name and consent are not checked.
            challenge.purpose == "register" && (!accepted || mutable.value.policy == null) -> "consent_required"
            else -> null
        }
        failure?.let { failureCode -> mutable.update { it.copy(error = failureCode) }; return }
        // The device field joins Build.MANUFACTURER and Build.MODEL; without a policy the version
        // is sent as an empty string.
        val body = JSONObject().put("challenge", challenge.token).put("code", code)
            .put("password", password).put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("name", name.trim()).put("accepted", accepted).put("newsletter", newsletter)
            .put("policy_version", mutable.value.policy?.version ?: "")
        // Bumped before launch, so an earlier completion or Google step cannot publish over this
        // one.
        epoch++
        val startedEpoch = epoch
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val result = repository.completeAccount(body, language)
                if (startedEpoch != epoch) return@launch
                // Persist before publishing signed-in state.
                withContext(Dispatchers.IO) {
                    // A failed write throws, which sends the failure to the catch below as an
                    // error code, and the signed-in state is not published.
                    CompleteAccount(this@AccountViewModel, result)()
                    // Adopts the profile's preferred language unless it is blank, without the
                    // resets that setLanguage performs.
                    language = result.profile.preferredLanguage.ifBlank { language }
                }
                if (startedEpoch != epoch) return@launch
                token = result.token
                google = null
                // A fresh state: nothing from the onboarding flow survives sign-in.
                mutable.value = AccountState(
                    restoring = false,
                    signedIn = true,
                    profile = result.profile,
                    newAccount = result.newAccount,
                )
                refresh()
            } catch (problem: CancellationException) {
                throw problem
            } catch (error: Exception) {
                if (startedEpoch != epoch) return@launch
                mutable.update { it.copy(busy = false, error = errorCode(error)) }
            }
        }
    }

    /// Clears the new-account flag once the profile step is done.
    fun completedProfile() {
        mutable.update { it.copy(newAccount = false) }
    }

    // Clears busy while googlePending stays set; finishGoogle refuses callbacks while busy, so
    // this must run before the callback can be accepted.
    fun googleLaunched() {
        mutable.update { it.copy(busy = false, googleUrl = null) }
    }

    fun cancelGoogle(error: String? = null) {
        // A late cancellation must not disturb a completed sign-in.
        if (mutable.value.signedIn) return
        // The epoch bump makes any startGoogle or finishGoogle still in flight discard its result.
        epoch += 1
        google = null
        // The stored pending value is removed in a separate coroutine; the state below is
        // published without waiting for it.
        viewModelScope.launch { withContext(Dispatchers.IO) { GoogleCancel(this@AccountViewModel)() } }
        mutable.update { it.copy(busy = false, googleUrl = null, googlePending = false, error = error) }
    }

    // Each attempt creates a new pending value and stores it before its URL is published, so it is
    // saved before the user can open the URL.
    fun startGoogle() {
        val current = mutable.value
        if (current.busy || current.restoring || current.signedIn) return
        val pending = GooglePending.create()
        val version = epoch + 1
        epoch = version
        // googlePending stays false until the start request succeeds and the pending value is
        // stored.
        mutable.update { it.copy(busy = true, googleUrl = null, googlePending = false, error = null) }
        viewModelScope.launch {
            try {
                val url = repository.googleStart(pending, "${Build.MANUFACTURER} ${Build.MODEL}", language)
                if (version != epoch) return@launch
                withContext(Dispatchers.IO) { saveGooglePending(pending) }
                if (version != epoch) return@launch
                google = pending
                mutable.update {
                    it.copy(
                        googleUrl = GoogleSignIn.launchUrl(url),
                        googlePending = true,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any failure cancels the whole attempt through cancelGoogle with the mapped error
                // code.
                if (version == epoch) cancelGoogle(errorCode(error))
            }
        }
    }

    // Accepts a callback only while idle and with a pending sign-in in memory;
    // GoogleSignIn.consume checks the callback against that pending value.
    fun finishGoogle(uri: String) {
        val current = mutable.value
        if (current.restoring || current.signedIn || current.busy) return
        val pending = google ?: return
        val callback = runCatching { GoogleSignIn.consume(uri, pending) }
            .getOrElse {
                // The callback could not be consumed for the pending sign-in.
                mutable.update { state ->
                    state.copy(error = "google_expired")
                }
                return
            }
        // An error reported in the callback ends the attempt through cancelGoogle with that code.
        callback.error?.let { error -> cancelGoogle(error); return }
        // A fresh epoch for the exchange; a cancel or a new start during the request voids its
        // result.
        val version = epoch + 1
        epoch = version
        mutable.update { it.copy(busy = true, googleUrl = null, error = null) }
        viewModelScope.launch {
            try {
                val result = repository.googleExchange(pending, callback.code!!, language)
                if (version != epoch) return@launch
                // The login is persisted before the token and state change, as in the other
                // sign-in paths.
                withContext(Dispatchers.IO) { GoogleLoginVaultSave(this@AccountViewModel, result).run() }
                if (version != epoch) return@launch
                google = null
                token = result.token
                mutable.value = AccountState(
                    restoring = false,
                    signedIn = true,
                    profile = result.profile,
                )
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (requirement: GoogleRegistrationRequired) {
                if (version != epoch) return@launch
                google = null
                withContext(Dispatchers.IO) { GoogleCancel(this@AccountViewModel)() }
                mutable.update {
                    it.copy(
                        busy = false,
                        googleUrl = null,
                        googlePending = false,
                        onboarding = "register",
                        challenge = requirement.challenge,
                        error = null,
                    )
                }
                loadPolicy()
            } catch (error: Exception) {
                if (version == epoch) cancelGoogle(errorCode(error))
            }
        }
    }

    // Refused while busy, restoring or with a Google sign-in pending; a blank login or empty
    // password is rejected locally with "invalid_login". Only the login is trimmed; the password
    // is sent as typed.
    fun login(login: String, password: String) {
        if (state.value.busy || state.value.restoring || state.value.googlePending) return
        if (login.isBlank() || password.isEmpty()) {
            mutable.update { it.copy(error = "invalid_login") }
            return
        }
        mutable.update { it.copy(busy = true, error = null) }
        val version = ++epoch
        viewModelScope.launch {
            try {
                val result = repository.login(login.trim(), password, "${Build.MANUFACTURER} ${Build.MODEL}", language)
                if (version != epoch) return@launch
                // Persisted on the IO dispatcher before the token and the signed-in state are set.
                withContext(Dispatchers.IO) { persistLoginResult(this@AccountViewModel, result) }
                token = result.token
                mutable.value = AccountState(restoring = false, signedIn = true, profile = result.profile)
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version == epoch) mutable.update { it.copy(busy = false, error = errorCode(error)) }
            }
        }
    }

    // Loads the profile and then the favourite ids under favoritesMutex; both are published
    // together, and only while the account and language still match.
    fun refresh() {
        val session = token ?: return
        val version = epoch
        val requestLanguage = language
        viewModelScope.launch {
            try {
                favoritesMutex.withLock {
                    // Checked again after the lock is acquired, since a sign-out may have happened
                    // while waiting.
                    if (version != epoch) return@withLock
                    val profile = repository.profile(session, requestLanguage)
                    val favorites = repository.favoriteIds(session, requestLanguage)
                    if (version == epoch && requestLanguage == language) {
                        mutable.update { it.copy(profile = profile, favoriteIds = favorites, error = null) }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Every failure goes through fail, which ignores stale epochs, signs out on a 401
                // and otherwise sets the error code.
                fail(error, version)
            }
        }
    }

    // Appending is ignored while a page is loading or when no pages remain; a fresh call cancels
    // any running load and starts at page 1.
    fun loadFavorites(append: Boolean = false) {
        val session = token ?: return
        if (append && (state.value.favoritesLoading || !state.value.hasMore)) return
        favoriteJob?.cancel()
        val version = epoch
        val lang = language
        // Example: with favoritePage 2, appending requests page 3 and stores 3 on success.
        val page = if (append) state.value.favoritePage + 1 else 1
        mutable.update { it.copy(favoritesLoading = true, favoritesError = false) }
        favoriteJob = viewModelScope.launch {
            try {
                favoritesMutex.withLock {
                    if (version != epoch) return@withLock
                    val result = repository.favorites(session, lang, page)
                    // The favourite ids are reloaded with each page, so badges match the list just
                    // loaded.
                    val badges = repository.favoriteIds(session, lang)
                    // Results are dropped if the account or the language changed meanwhile.
                    if (version != epoch || language != lang) return@withLock
                    // Appended items are de-duplicated by id, keeping the first copy: a list 5,6
                    // plus a page 6,7 becomes 5,6,7.
                    mutable.update { current ->
                        val combined = if (append) current.favorites + result.items
                        else result.items
                        current.copy(
                            favoritesLoading = false,
                            favorites = combined.distinctBy { it.id },
                            favoriteIds = badges,
                            favoritePage = page,
                            hasMore = result.hasMore
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (version == epoch) {
                    mutable.update { it.copy(favoritesLoading = false, favoritesError = true) }
                }
                // Every failure also reaches fail, so besides favoritesError the general error is
                // set, or the account is signed out on a 401.
                fail(e, version)
            }
        }
    }

    // Toggles one listing in the favourites and keeps the cached counts consistent.
    // The list row, the profile count and the favourite set update together;
    // `saving` guards against a second tap while the request is in flight.
    fun favorite(id: Int) {
        val authed = token ?: return
        // A second tap on the same id is ignored while its request runs; other ids may be tapped,
        // but their requests wait for favoritesMutex.
        if (state.value.saving.contains(id)) return
        // The direction is fixed at tap time from favoriteIds: an absent id is added, a present
        // one removed.
        val isAdding = !state.value.favoriteIds.contains(id)
        val myEpoch = epoch
        mutable.update { it.copy(saving = it.saving + id) }
        viewModelScope.launch {
            try {
                var needsRefill = false
                favoritesMutex.withLock {
                    if (myEpoch != epoch) return@withLock
                    repository.favorite(authed, language, id, isAdding)
                    // A refill is needed when a removed item was in the loaded list and more pages
                    // remain; the list is then loaded again from page 1.
                    needsRefill = myEpoch == epoch && !isAdding &&
                        state.value.hasMore && state.value.favorites.any { it.id == id }
                    if (myEpoch != epoch) return@withLock
                    // The count is clamped at 0, so removing with a count of 0 keeps 0 instead of
                    // -1. Added items are not inserted into the list; only removed ones are
                    // filtered out.
                    mutable.update {
                        it.copy(
                            profile = it.profile?.let { p ->
                                p.copy(favorites = (p.favorites + if (isAdding) 1 else -1).coerceAtLeast(0))
                            },
                            favoriteIds = if (isAdding) it.favoriteIds + id else it.favoriteIds - id,
                            favorites = if (isAdding) it.favorites else it.favorites.filter { t -> t.id != id },
                            saving = it.saving - id,
                        )
                    }
                }
                // Called after the lock is released; loadFavorites takes favoritesMutex itself in
                // a new coroutine.
                if (needsRefill && myEpoch == epoch) loadFavorites()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (myEpoch == epoch) mutable.update { it.copy(saving = it.saving - id) }
                fail(e, myEpoch)
            }
        }
    }

    // Loads the active sign-ins.
    fun sessions() {
        // Loads the active sign-ins; the rows are kept only for the same account, and
        // sessionsLoading is cleared on either outcome.
        val authed = token ?: return
        val myEpoch = epoch
        mutable.update { it.copy(sessionsLoading = true) }
        viewModelScope.launch {
            try {
                val rows = repository.sessions(authed, language)
                if (myEpoch == epoch) {
                    mutable.update { it.copy(sessions = rows, sessionsLoading = false) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (myEpoch == epoch) mutable.update { it.copy(sessionsLoading = false) }
                fail(e, myEpoch)
            }
        }
    }

    // Revoking the row marked current signs this device out through forget; any other row is
    // removed from the list. Uses the same busy flag as logout and the sign-in paths.
    fun revoke(id: Long) {
        val t = token ?: return
        val version = epoch
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repository.revoke(t, language, id)
                if (version != epoch) return@launch
                if (currentState().sessions.any { it.id == id && it.current }) forget()
                else mutable.update { it.copy(busy = false, sessions = it.sessions.filterNot { session -> session.id == id }) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version == epoch) {
                    mutable.update { it.copy(busy = false) }
                    fail(error, version)
                }
            }
        }
    }

    // A 401 from the server still leads to forget, because the session is already rejected; any
    // other failure keeps the session and shows "logout_failed".
    fun logout() {
        val t = token ?: return
        val version = epoch
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repository.logout(t, language)
                if (version == epoch) forget()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (version == epoch) if (error is ApiException && error.status == 401) forget() else mutable.update { it.copy(busy = false, error = "logout_failed") }
            }
        }
    }

    // Drops the signed-in session in memory and wipes the stored credentials.
    private suspend fun forget() {
        // Both counters move first, so every request in flight fails its staleness checks before
        // the token is cleared.
        epoch += 1
        profileGeneration += 1
        // Every feature session is reset along with the token.
        profileJob?.cancel(); token = null; myListings.reset(); chat.reset(); cart.reset(); shops.reset()
        listingEditor.reset(); reviews.reset(); orders.reset()
        checkout.reset()
        // restoring=true is shown while the vault is cleared, and the plain signed-out state only
        // after the wipe.
        mutable.value = AccountState(restoring = true)
        // NonCancellable lets the wipe finish even if the calling coroutine is cancelled;
        // storageMutex keeps it from overlapping other holders of that lock.
        withContext(NonCancellable + Dispatchers.IO) {
            storageMutex.withLock { vault.clear() }
        }
        mutable.value = AccountState(restoring = false)
    }

    private fun currentState(): AccountState = mutable.value

    private fun currentToken(): String? = token

    private fun currentEpoch(): Int = epoch

    // Errors from an older epoch are ignored. A 401 signs out and then sets "session_expired" on
    // the fresh state; any other error only sets its code.
    internal suspend fun fail(error: Exception, version: Int) {
        if (version != epoch) return
        when {
            error is ApiException && error.status == 401 -> {
                forget()
                mutable.update { it.copy(error = "session_expired") }
            }
            else -> mutable.update { it.copy(error = errorCode(error)) }
        }
    }

    // An ApiException keeps its server code; every other exception becomes "network_error".
    internal fun errorCode(error: Exception) = if (error is ApiException) error.code else "network_error"

    // True only for a 404 whose code is "imported_transports_unavailable".
    private fun isTransportMissing(error: Exception): Boolean {
        val api = error as? ApiException
        return api?.status == 404 && api.code == "imported_transports_unavailable"
    }
}
