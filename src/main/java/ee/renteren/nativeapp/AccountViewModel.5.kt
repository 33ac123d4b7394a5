package ee.renteren.nativeapp

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountData(application)
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable.asStateFlow()
    private var token: String? = null
    private var language = "et"
    private var epoch = 0
    private var profileGeneration = 0

    fun requestContact(kind: String, target: String) {
        // Any kind other than email or phone is ignored.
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
        val session = token ?: return
        // Only one profile write may run at a time; a second call while busy is dropped.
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

    fun confirmContact(sourceCode: String, targetCode: String) {
        val session = token ?: return
        val challenge = state.value.contactChallenge ?: return
        if (state.value.profileBusy) return
        val now = SystemClock.elapsedRealtime()
        // expiresAt must be on the elapsedRealtime clock, which does not move when the wall clock
        // is changed.
        if (now >= challenge.expiresAt) {
            mutable.updateAndGet {
                it.copy(profileError = "code_expired")
            }
            return
        }
        // Both codes must be exactly six digits; other input is ignored without setting an error.
        if (!sourceCode.matches(Regex("[0-9]{6}")) || !targetCode.matches(Regex("[0-9]{6}"))) return
        // Incrementing epoch here makes every request still in flight from contactWrite or
        // saveProfile drop its result, so only this confirmation can update state.
        val generation = ++epoch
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
                if (generation != epoch) return@launch
                withContext(Dispatchers.IO) { repository.store(generation, login) }
                // Checked again because epoch can change while the store runs on the IO
                // dispatcher.
                if (generation != epoch) return@launch
                // Later calls must use the session returned by the confirmation, not the one
                // captured above.
                token = login.token
                mutable.updateAndGet {
                    it.copy(
                        profile = login.profile,
                        profileBusy = false,
                        profileSaved = true,
                        contactChallenge = null
                    )
                }
                loadContacts(true)
                loadWorkspace()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation != epoch) return@launch
                val errorName = errorCode(error)
                mutable.updateAndGet {
                    it.copy(
                        profileBusy = false,
                        profileError = errorName
                    )
                }
                if (error is ApiException && error.status == 401) fail(error, generation)
            }
        }
    }

    @Throws(JSONException::class)
    fun saveProfile(input: JSONObject) {
        val session = token ?: return
        if (state.value.profileBusy) return
        val generation = epoch
        val epochSnapshot = profileGeneration
        val section = state.value.profileSection
        val id = state.value.profileId
        val filter = state.value.profileFilter
        val lang = language
        // Copied through its string form so adding "section" leaves the caller's object untouched;
        // parsing the copy can throw JSONException.
        val request = JSONObject(input.toString()).put("section", section)
        mutable.updateAndGet { it.copy(profileBusy = true, profileError = null, profileSaved = false) }
        viewModelScope.launch {
            try {
                val logout = repository.saveProfile(session, lang, request)
                if (generation != epoch) return@launch
                // A true result from saveProfile means the session ended, so local data is
                // forgotten.
                if (!logout) {
                    mutable.updateAndGet { it.copy(profileBusy = false) }
                    refresh()
                    // If the profile generation or language changed during refresh, reloading the
                    // captured section would show stale content.
                    if (epochSnapshot != profileGeneration || lang != language) return@launch
                    if (
                        section == "calendar_edit" &&
                        request.optString("operation") == "remove"
                    ) {
                        loadProfileSection("calendars", clear = true)
                    } else {
                        loadProfileSection(section, id, filter, clear = true)
                    }
                } else {
                    forget()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation != epoch) return@launch
                mutable.updateAndGet {
                    it.copy(
                        profileBusy = false,
                        profileError = if (epochSnapshot == profileGeneration) {
                            errorCode(error)
                        } else {
                            it.profileError
                        }
                    )
                }
                if (error is ApiException && error.status == 401) fail(error, generation)
            }
        }
    }

}
