package ee.renteren.nativeapp

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    // Bumped by requests that supersede earlier ones; stale responses compare against it and are dropped.
    private var epoch = 0
    private val repository = AccountData(application)
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable.asStateFlow()
    private var token: String? = null
    private var language: String = Locale.getDefault().language
    private val favoritesMutex = Mutex()

    fun login(login: String, password: String) {
        if (state.value.busy || state.value.restoring || state.value.googlePending) return
        // The login is trimmed before sending; the password is sent as typed.
        if (login.isBlank() || password.isEmpty()) {
            mutable.update { it.copy(error = "invalid_login") }
            return
        }
        mutable.update { it.copy(busy = true, error = null) }
        val version = ++epoch
        viewModelScope.launch {
            try {
                val result = repository.login(login.trim(), password, "${Build.MANUFACTURER} ${Build.MODEL}", language)
                // A newer login bumped the epoch, so this response is stale and must not overwrite
                // the session or state.
                if (version != epoch) return@launch
                withContext(Dispatchers.IO) { repository.saveSession(result) }
                token = result.token
                // Replaces the whole state, which also clears busy and any earlier error.
                mutable.value = AccountState(sessionChecked = false, signedIn = true, profile = result.profile)
                refresh()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow scope
                // shutdown.
                throw error
            } catch (error: Exception) {
                if (version == epoch) mutable.update { it.copy(busy = false, error = errorCode(error)) }
            }
        }
    }

    fun refresh() {
        val session = token ?: return
        val version = epoch
        val requestLanguage = language
        viewModelScope.launch {
            try {
                // Refreshes run one at a time, so profile and favorites from one request are never
                // interleaved with another's.
                favoritesMutex.withLock {
                    if (version != epoch) return@withLock
                    val profile = repository.profile(session, requestLanguage)
                    val favorites = repository.favoriteIds(session, requestLanguage)
                    // A result is applied only if no newer request bumped the epoch and the
                    // language did not change while both fetches ran; otherwise it is dropped
                    // silently.
                    if (version == epoch && requestLanguage == language) {
                        mutable.update { it.copy(profile = profile, favoriteIds = favorites, error = null) }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error, version)
            }
        }
    }
}
