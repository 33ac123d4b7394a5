package ee.renteren.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    internal var epoch = 0
    internal var locationGeneration = 0
    private var locationJob: Job? = null
    private var profileGeneration = 0
    private var profileJob: Job? = null
    private var token: String? = null
    internal val repository = AccountData()
    internal val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable
    private lateinit var language: String
    private val myListings = MyListingsSession(this)
    private val orders = OrderSession(this)
    private val reviews = ReviewSession(this)

    // ── Profile sections / orders / reviews / contacts ──

    // Results are only applied while no newer request, session or language change has happened.
    fun loadProfileSection(section: String, id: Int, filter: String, append: Boolean, saved: Boolean) {
        if (section == "ads") {
            profileJob?.cancel()
            // Bumping the generation makes any in-flight section reply stale, so it cannot
            // overwrite the ads view.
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
        // Appending is ignored while a page is loading or once the current page reports no more
        // rows.
        if (append && (state.value.profileLoading || state.value.profilePage?.hasMore != true)) {
            return
        }
        profileJob?.cancel()
        val generation = ++profileGeneration
        // Captured before suspending, so the reply can be checked against the values that produced
        // it.
        val epoch = this.epoch
        val language = this.language
        // Example: with page 2 shown, appending requests page 3. With no page, it requests page 2.
        // A fresh load always starts at 1.
        val page = if (append) (state.value.profilePage?.page ?: 1) + 1 else 1
        // Existing rows stay visible while appending. A fresh load clears them.
        mutable.update { it.copy(profileSection = section, profileId = id, profileFilter = filter, profileSaved = saved, profileLoading = true, profileError = null, profilePage = if (append) it.profilePage else null) }
        profileJob = viewModelScope.launch {
            try {
                val loaded = repository.profileSection(session, language, section, id, filter, page)
                // A reply is dropped if a newer request, a session change (epoch) or a language
                // switch happened while it was loading.
                if (generation != profileGeneration || epoch != this@AccountViewModel.epoch || language != this@AccountViewModel.language) {
                    return@launch
                }
                mutable.update { current ->
                    val merged = if (append) {
                        // distinctBy keeps the first row for each id, so rows already shown win
                        // over duplicates that reappear on the next page.
                        val rows = ((current.profilePage?.rows ?: emptyList()) + loaded.rows).distinctBy { it.id }
                        loaded.copy(rows = rows)
                    } else {
                        loaded
                    }
                    current.copy(profilePage = merged, profileLoading = false)
                }
            } catch (error: CancellationException) {
                // Rethrown so a cancelled request is never shown as an error.
                throw error
            } catch (error: Exception) {
                if (generation != profileGeneration || epoch != this@AccountViewModel.epoch || language != this@AccountViewModel.language) {
                    return@launch
                }
                mutable.update { it.copy(profileLoading = false, profileError = errorCode(error)) }
                // A 401 is passed on with the epoch captured at request time.
                if (error is ApiException && error.status == 401) {
                    fail(error, epoch)
                }
            }
        }
    }

    private fun loadContacts(saved: Boolean = false) {
        val session = token ?: return
        val epoch = this.epoch
        val language = this.language
        // The generation is bumped before cancelling, so a reply from the cancelled job already
        // fails the check.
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
                // Unlike section loads, a language change does not discard this reply.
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

    fun searchLocations(query: String) {
        val session = token ?: return
        val epoch = this.epoch
        val generation = ++locationGeneration
        val language = this.language
        locationJob?.cancel()
        mutable.update { it.copy(profileError = null, locationResults = emptyList(), locationLoading = true) }
        locationJob = viewModelScope.launch {
            loadLocations(query, session, language, epoch, generation)
        }
    }

    fun saveLocation(location: ProfileLocation?) {
        val current = state.value.contacts ?: return
        // The saved contacts are applied only if the epoch has not changed since the call.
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
                    mutable.update { it.copy(contacts = saved, profileSaved = true) }
                }
            }
        }
    }

    fun resetContactChallenge() {
        // The challenge is kept while a profile operation is busy.
        if (!state.value.profileBusy) {
            mutable.update { it.copy(contactChallenge = null, profileError = null) }
        }
    }

}
