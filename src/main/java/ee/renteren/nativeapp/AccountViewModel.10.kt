package ee.renteren.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountViewModel(
    application: Application,
    private val repository: AccountData,
) : AndroidViewModel(application) {
    val state: StateFlow<AccountState>

    private val mutable = MutableStateFlow(AccountState())
    private var language: String? = null
    private var epoch = 0
    private var token: String? = null
    private val favoritesMutex = Mutex()
    init {
        state = mutable.asStateFlow()
    }

    // Toggles one listing in the favourites and keeps the cached counts consistent.
    // The list row, the profile count and the favourite set update together;
    // `saving` guards against a second tap while the request is in flight.
    fun favorite(id: Int) {
        val authed = token ?: return
        if (state.value.saving.contains(id)) return
        val isAdding = !state.value.favoriteIds.contains(id)
        val myEpoch = epoch
        mutable.update { it.copy(saving = it.saving + id) }
        viewModelScope.launch {
            try {
                var needsRefill = false
                // The mutex runs favourite requests one at a time, so count and set updates from
                // rapid taps on different listings apply in order.
                favoritesMutex.withLock {
                    if (myEpoch != epoch) return@withLock
                    repository.favorite(authed, language, id, isAdding)
                    // Computed before the update below filters the row out. Removing a loaded row
                    // while more pages exist leaves the list one short, so it is refilled.
                    needsRefill = myEpoch == epoch && !isAdding &&
                        state.value.hasMore && state.value.favorites.any { it.id == id }
                    // Checked again because the request suspends and the epoch may have moved on
                    // meanwhile.
                    if (myEpoch != epoch) return@withLock
                    mutable.update {
                        // A removal when the count is 0 stays at 0 instead of -1. Adding doesn't
                        // insert into `favorites`; only the id set changes.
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
                // Runs after the lock is released, so the lock isn't held during the reload.
                if (needsRefill && myEpoch == epoch) loadFavorites()
            } catch (e: CancellationException) {
                // Rethrown so cancelling viewModelScope isn't swallowed by the general catch
                // below.
                throw e
            } catch (e: Exception) {
                if (myEpoch == epoch) mutable.update { it.copy(saving = it.saving - id) }
                fail(e, myEpoch)
            }
        }
    }

    // Loads the active sign-ins.
    fun sessions() {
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
}
