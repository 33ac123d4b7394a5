package ee.renteren.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountViewModel @JvmOverloads constructor(
    app: Application,
    private val repository: AccountData = AccountRepository(ApiClient()),
    private val vault: SessionStore = SessionVault(app),
    private val storageMutex: Mutex = Mutex()
) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable
    val myListings = MyListingsSession(
        viewModelScope, repository, ::currentToken, ::currentState, { mutable },
        ::isTransportMissing, { message -> mutable.value = currentState().copy(error = message) }, ::fail, ::currentEpoch
    )
    val shops = ShopSession(viewModelScope, repository, ::currentToken, ::currentState, { mutable }, ::fail, ::currentEpoch)
    val orders = OrderSession(viewModelScope, repository, ::currentToken, ::currentState, { mutable }, ::fail, ::currentEpoch)
    val reviews = ReviewSession(viewModelScope, repository, ::currentToken, ::currentState, { mutable }, ::fail, ::currentEpoch)
    val chat = ChatSession(viewModelScope, repository, ::currentToken, ::currentState, { mutable }, ::fail, ::currentEpoch)
    val cart = CartSession(viewModelScope, repository, ::currentToken, ::currentState, { mutable }, ::fail, ::currentEpoch)
    val checkout = CheckoutSession(viewModelScope, repository, ::currentToken, ::fail, ::currentEpoch)
    val listingEditor = ListingEditorSession(viewModelScope, repository, ::currentToken, ::currentState, { mutable }, ::fail, ::currentEpoch)
    private var language: String? = null
    private var profileJob: Job? = null
    private var profileGeneration = 0
    /**
     * Captured before each request and compared after it. A mismatch means a sign-out happened in
     * between, so the result is dropped.
     */
    private var epoch = 0
    private var token: String? = null

    fun revoke(id: Long) {
        val t = token ?: return
        val version = epoch
        // Only one revoke or logout runs at a time. Without a token nothing is started.
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repository.revoke(t, language, id)
                if (version != epoch) return@launch
                // Revoking this device's own session signs out locally. Any other session is just
                // removed from the list.
                if (currentState().sessions.any { it.id == id && it.current }) forget()
                else mutable.update { it.copy(busy = false, sessions = it.sessions.filterNot { session -> session.id == id }) }
            } catch (error: CancellationException) {
                // Rethrown so cancellation propagates instead of being reported as a failure.
                throw error
            } catch (error: Exception) {
                if (version == epoch) {
                    mutable.update { it.copy(busy = false) }
                    fail(error, version)
                }
            }
        }
    }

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
                // A 401 means the server no longer accepts the token, so local sign-out still
                // proceeds.
                if (version == epoch) if (error is ApiException && error.status == 401) forget() else mutable.update { it.copy(busy = false, error = "logout_failed") }
            }
        }
    }

    // Drops the signed-in session in memory and wipes the stored credentials.
    private suspend fun forget() {
        // Bumped first so every coroutine holding an older version drops its result instead of
        // writing into the reset state.
        epoch += 1
        profileGeneration += 1
        profileJob?.cancel(); token = null; myListings.reset(); chat.reset(); cart.reset(); shops.reset()
        listingEditor.reset(); reviews.reset(); orders.reset()
        checkout.reset()
        // Stays loading until the stored credentials are gone.
        mutable.value = AccountState(loading = true)
        // NonCancellable keeps the credential wipe running even if the calling coroutine or
        // viewModelScope is cancelled. The mutex serializes vault access.
        withContext(NonCancellable + Dispatchers.IO) {
            storageMutex.withLock { vault.clear() }
        }
        mutable.value = AccountState(loading = false)
    }

    private fun currentState(): AccountState = mutable.value

    private fun currentToken(): String? = token

    private fun currentEpoch(): Int = epoch

    private suspend fun fail(error: Exception, version: Int) {
        if (version != epoch) return
        when {
            error is ApiException && error.status == 401 -> {
                // forget() replaces the whole state, so the error must be set after it or it would
                // be wiped.
                forget()
                mutable.update { it.copy(error = "session_expired") }
            }
            else -> mutable.update { it.copy(error = errorCode(error)) }
        }
    }

    /**
     * Any non-API failure, such as an I/O error, maps to "network_error".
     */
    private fun errorCode(error: Exception) = if (error is ApiException) error.code else "network_error"

    private fun isTransportMissing(error: Exception): Boolean {
        val api = error as? ApiException
        return api?.status == 404 && api.code == "imported_transports_unavailable"
    }

}
