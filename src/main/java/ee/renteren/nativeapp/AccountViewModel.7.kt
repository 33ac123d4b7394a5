package ee.renteren.nativeapp

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountData.from(application)
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable
    private var language = TtsLanguage.from(application).code

    private var token: String? = null
    private var google: GooglePending? = null
    /**
     * Generation counter: starting, finishing or cancelling a sign-in bumps it, so coroutines from
     * an older attempt discard their results.
     */
    private var epoch = 0

    fun googleLaunched() {
        // The URL is cleared once opened so it is not launched twice.
        mutable.update { it.copy(busy = false, googleUrl = null) }
    }

    fun cancelGoogle(error: String? = null) {
        // A late cancellation must not disturb a completed sign-in.
        if (mutable.value.signedIn) return
        epoch += 1
        google = null
        viewModelScope.launch { withContext(Dispatchers.IO) { GoogleSignIn.clearPending() } }
        mutable.update { it.copy(busy = false, googleUrl = null, googlePending = false, googleError = error) }
    }

    fun startGoogle() {
        val current = mutable.value
        if (current.busy || current.restoring || current.signedIn) return
        val pending = GooglePending.create()
        val version = epoch + 1
        epoch = version
        mutable.update { it.copy(busy = true, googleUrl = null, googlePending = false, googleError = null) }
        viewModelScope.launch {
            try {
                val url = repository.googleStart(pending, "${Build.MANUFACTURER} ${Build.MODEL}", language)
                // Checked again after each suspension, because cancelGoogle may have run while the
                // request or the disk write was in flight.
                if (version != epoch) return@launch
                withContext(Dispatchers.IO) { GoogleSignIn.savePending(pending) }
                if (version != epoch) return@launch
                // Set only after the pending request is saved, so finishGoogle never consumes one
                // that was not persisted.
                google = pending
                mutable.update {
                    it.copy(
                        googleUrl = GoogleSignIn.launchUrl(url),
                        googlePending = true,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a sign-in error.
                throw error
            } catch (error: Exception) {
                // A failure from a superseded attempt is dropped silently.
                if (version == epoch) cancelGoogle(errorCode(error))
            }
        }
    }

    fun finishGoogle(uri: String) {
        val current = mutable.value
        if (current.restoring || current.signedIn || current.busy) return
        val pending = google ?: return
        val callback = runCatching { GoogleSignIn.consume(uri, pending) }
            .getOrElse {
                // The callback could not be consumed for the pending sign-in.
                mutable.update { state ->
                    state.copy(googleError = "google_expired")
                }
                // Only the error is shown; the pending request is kept, so a later valid callback
                // can still finish.
                return
            }
        callback.error?.let { error -> cancelGoogle(error); return }
        val version = epoch + 1
        epoch = version
        mutable.update { it.copy(busy = true, googleUrl = null, googleError = null) }
        viewModelScope.launch {
            try {
                val result = repository.googleExchange(pending, callback.code!!, language)
                if (version != epoch) return@launch
                withContext(Dispatchers.IO) { GoogleSignIn.clearPending() }
                if (version != epoch) return@launch
                google = null
                token = result.token
                // Replaces the whole state, dropping the Google fields, errors and mode.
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
                withContext(Dispatchers.IO) { GoogleSignIn.clearPending() }
                mutable.update {
                    it.copy(
                        busy = false,
                        googleUrl = null,
                        googlePending = false,
                        mode = "register",
                        captcha = requirement.challenge,
                        captchaAnswer = null,
                        googleError = null,
                    )
                }
                loadPolicy()
            } catch (error: Exception) {
                if (version == epoch) cancelGoogle(errorCode(error))
            }
        }
    }

}
