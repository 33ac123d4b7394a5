package ee.renteren.nativeapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountData(application)
    private val mutable = MutableStateFlow(AccountState())
    private val state: StateFlow<AccountState> = mutable.asStateFlow()
    private var language: String? = null
    private var token: String? = null
    private var epoch: Int = 0
    private var favoriteJob: Job? = null
    private val favoritesMutex = Mutex()

    fun loadFavorites(append: Boolean) {
        val session = token ?: return
        // Appending is skipped while a load runs or after the last page, so overlapping appends do
        // not fetch the same page.
        if (append && (state.value.favoritesLoading || !state.value.hasMore)) return
        favoriteJob?.cancel()
        val version = epoch
        val lang = language
        // A refresh restarts at page 1, and an append after page 2 requests page 3.
        val page = if (append) state.value.favoritePage + 1 else 1
        mutable.update { it.copy(favoritesLoading = true, favoritesError = false) }
        favoriteJob = viewModelScope.launch {
            try {
                favoritesMutex.withLock {
                    // A job that waited on the mutex while the account changed exits without
                    // fetching.
                    if (version != epoch) return@withLock
                    val result = repository.favorites(session, lang, page)
                    val badges = repository.favoriteIds(session, lang)
                    // Results are dropped if the account or the language changed meanwhile.
                    if (version != epoch || language != lang) return@withLock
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
                // Rethrown so that cancelling an older job before a new load is not reported as a
                // failure.
                throw e
            } catch (e: Exception) {
                // A failure from an outdated account leaves the current flags untouched.
                if (version == epoch) {
                    mutable.update { it.copy(favoritesLoading = false, favoritesError = true) }
                }
                fail(e, version)
            }
        }
    }

}
