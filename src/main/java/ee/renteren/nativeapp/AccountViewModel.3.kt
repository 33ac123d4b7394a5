package ee.renteren.nativeapp

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = AccountData(AccountClient(), application.applicationContext)
    internal val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable.asStateFlow()
    private var token: String? = null
    private var language: String? = null
    internal var epoch = 0
    private var profileGeneration = 0
    private var profileJob: Job? = null

    fun uploadAvatar(uri: Uri) {
        // Without a session token there is nothing to load.
        val session = token ?: return
        // Only one profile operation runs at a time; further calls return while one is busy.
        if (state.value.profileBusy) return
        // Snapshot of the session epoch, compared after the upload to tell whether the session
        // changed meanwhile.
        val version = epoch
        mutable.update { it.copy(profileBusy = true, error = null) }
        viewModelScope.launch {
            try {
                val jpeg = withContext(Dispatchers.IO) {
                    compressJpeg(uri, getApplication<Application>().contentResolver)
                }
                val url = repository.avatar(session, language, jpeg)
                // Results from an older session are dropped
                if (version == epoch) {
                    mutable.update { current ->
                        current.copy(
                            profileBusy = false,
                            profile = current.profile?.copy(avatarUrl = url)
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled upload ends quietly instead of being
                // reported as an error.
                throw error
            } catch (error: Exception) {
                if (version == epoch) {
                    mutable.update { current ->
                        val mapped = if (error is IllegalArgumentException) "invalid_image" else errorCode(error)
                        current.copy(profileBusy = false, error = mapped)
                    }
                    // A 401 is passed to fail with the captured version, only while that session
                    // is still current.
                    if (error is ApiException && error.status == 401) fail(error, version)
                }
            }
        }
    }

    fun loadWorkspace() {
        val session = token ?: return
        val version = epoch
        // The language is captured too, so a response fetched for an older language is dropped.
        val lang = language
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val data = repository.workspace(session, lang)
                // Ignore the response if the session or language changed meanwhile
                if (version == epoch && lang == language) {
                    mutable.update {
                        it.copy(busy = false, workspace = data)
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation stops the coroutine rather than becoming an error code.
                throw error
            } catch (error: Exception) {
                if (version == epoch && lang == language) {
                    mutable.update { current ->
                        current.copy(busy = false, error = errorCode(error))
                    }
                    if (error is ApiException && error.status == 401) fail(error, version)
                }
            }
        }
    }

    fun closeProfileSection() {
        profileJob?.cancel()
        profileGeneration++
        mutable.update {
            it.copy(
                activeSection = "",
                sectionBusy = false,
                profileData = null,
                error = null,
                sectionAction = false
            )
        }
    }
}
