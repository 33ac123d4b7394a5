package ee.renteren.nativeapp

import android.app.Application
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountData()
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable

    // Bumped when a new authentication flow starts. Any in-flight call carries the epoch
    // it started under and discards its result on mismatch, so background traffic can't
    // repaint a superseded login state.
    private var epoch = 0
    private var language: String? = null
    private var token: String? = null
    private var google: GooglePending? = null

    fun setLanguage(value: String) { language = value }

    fun clearError() { mutable.update { it.copy(error = null) } }

    fun openOnboarding(purpose: String) {
        val current = mutable.value
        if (current.busy || current.googlePending || current.signedIn) return   // no restart over a live flow
        // An empty purpose closes onboarding, which turns requestCode into a no-op. Any other
        // unknown value throws.
        require(purpose in listOf("register", "recover", ""))
        epoch++
        mutable.update {
            it.copy(onboarding = purpose, challenge = null, policy = null, policyLoading = false, error = null)
        }
        if (purpose == "register") loadPolicy()
    }

    /// Loads the active consent policy in the current language; a result for a stale
    /// epoch or language is dropped.
    fun loadPolicy() {
        val startedEpoch = epoch
        val requested = language
        mutable.update { it.copy(policyLoading = true, error = null) }
        viewModelScope.launch {
            try {
                val policy = repository.accountPolicy(requested)
                // A language changed after the request makes this result stale, even within the
                // same epoch.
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
        val current = mutable.value
        if (current.busy || current.restoring || current.signedIn || current.onboarding.isEmpty()) return
        val startedEpoch = epoch
        val purpose = current.onboarding
        val requested = language
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val challenge = repository.authChallenge(email.trim(), purpose, requested)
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
        val challenge = mutable.value.challenge ?: return
        if (mutable.value.busy || mutable.value.signedIn) return
        val failure: String? = when {
            // expiresAt is compared against elapsedRealtime, so it must be on that clock since
            // boot and not on wall-clock time.
            SystemClock.elapsedRealtime() >= challenge.expiresAt -> "code_expired"
            // Google-verified challenges skip the code and password checks. The code and password
            // fields are sent as given.
            !challenge.googleVerified && !Regex("[0-9]{6}").matches(code) -> "invalid_code"
            !challenge.googleVerified && !validNewPassword(password) -> "weak_password"
            !challenge.googleVerified && password != confirmation -> "password_mismatch"
            challenge.purpose == "register" && name.isBlank() -> "invalid_name"
            // A loaded policy is required because its version goes into policy_version. Without
            // one, an empty version would be sent.
            challenge.purpose == "register" && (!accepted || mutable.value.policy == null) -> "consent_required"
            else -> null
        }
        // The return leaves completeAccount from the inlined let, so no request is built.
        failure?.let { failureCode -> mutable.update { it.copy(error = failureCode) }; return }
        val body = JSONObject().put("challenge", challenge.token).put("code", code)
            .put("password", password).put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("name", name.trim()).put("accepted", accepted).put("newsletter", newsletter)
            .put("policy_version", mutable.value.policy?.version ?: "")
        // Bumping the epoch here makes any policy or code request still in flight drop its result,
        // so it cannot overwrite the state of this submission.
        epoch++
        val startedEpoch = epoch
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val result = repository.completeAccount(body, language)
                if (startedEpoch != epoch) return@launch
                // Persist before publishing signed-in state.
                withContext(Dispatchers.IO) {
                    val stored = RenterenApp.instance.secureTokens.putString("renteren.account_token", result.token)
                    val saved = putSyncString("email", result.email)
                    // Throwing sends the failure to the catch below as an error code, and the
                    // signed-in state is not published.
                    if (!stored || !saved) throw IllegalStateException("token_storage_failed")
                    // A blank language from the server keeps the current one.
                    language = result.language.ifBlank { language }
                }
                // Checked again after the storage write, because a new flow may have started while
                // it ran. The token is already stored by then, but the signed-in state is not
                // published.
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

}
