/*
 * Holds the catalog screen's state in a single StateFlow. Coroutines fill that state from the
 * CatalogDataSource with categories, listings, configuration and listing detail. Query fields are
 * mirrored into SavedStateHandle and region choices into shared preferences, and the initial state
 * is rebuilt from both. Listing loads take a token from CatalogRequestGate and apply results only
 * while that token is still current; detail and configuration loads are superseded by cancelling
 * their previous Job. Detail and seller views stack over the list: back closes the detail first,
 * then the seller view, reopening the listing the seller was reached from.
 */
package ee.renteren.nativeapp

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import ee.renteren.shared.Listing
import ee.renteren.shared.SearchQuery
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CatalogViewModel @JvmOverloads constructor(
    application: Application,
    private val saved: SavedStateHandle,
    private val repository: CatalogDataSource = CatalogRepository(),
) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("native_preferences", Context.MODE_PRIVATE)
    val searchMemory = SearchMemory(application)
    /**
     * The stored language, or else the device language, is kept only if UiCopy.languages lists it;
     * otherwise the screen falls back to "et".
     */
    private val language = prefs.getString("language", Locale.getDefault().language)
        ?.takeIf { it in UiCopy.languages }
        ?: "et"
    /**
     * Each query field prefers the value saved under the same key that search writes. If none is
     * saved, country falls back to the stored preference and the rest to empty, zero, "default" or
     * "{}".
     */
    private val mutable = MutableStateFlow(
        CatalogState(
            language,
            SearchQuery(
                saved.get<String>("search").orEmpty(),
                saved.get<Int>("category") ?: 0,
                saved.get<String>("sort") ?: "default",
                saved.get<String>("price_from").orEmpty(),
                saved.get<String>("price_to").orEmpty(),
                saved.get<Int>("country") ?: prefs.getInt("country", 0),
                saved.get<String>("facets") ?: "{}",
                saved.get<Int>("city") ?: 0,
            ),
        ),
    )
    val state: StateFlow<CatalogState> = mutable.asStateFlow()

    /**
     * Issues a token per listing load so late results from a superseded load can be recognised and
     * dropped.
     */
    private val requests = CatalogRequestGate()
    private var catalogJob: Job? = null
    private var detailJob: Job? = null
    private var configurationJob: Job? = null
    /**
     * Whether the latest load appended a page, so retry repeats a failed append instead of
     * reloading page one.
     */
    private var retryAppend = false
    /**
     * Listing id that was open when the seller view was entered; back reopens it.
     */
    private var sellerOrigin: Int? = null

    init {
        load(append = false, refreshCategories = true)
        loadConfiguration()
    }

    fun refreshConfiguration() {
        // An in-flight configuration request is left running rather than restarted.
        if (configurationJob?.isActive == true) return
        loadConfiguration()
    }

    private fun loadConfiguration() {
        configurationJob?.cancel()
        configurationJob = viewModelScope.launch {
            val requestedLanguage = state.value.language
            try {
                val config = repository.configuration(requestedLanguage)
                // Drops a response for a language that setRegion has since replaced, because the
                // newer request owns the state.
                if (state.value.language != requestedLanguage) return@launch
                mutable.update { current ->
                    current.copy(configuration = config, hasConfiguration = true)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a superseded job ends as cancelled instead of being
                // swallowed by the generic handler below.
                throw cancelled
            } catch (_: Exception) {
                // Configuration failures are ignored; the catalog stays usable.
            }
        }
    }

    fun search(query: SearchQuery) {
        searchMemory.remember(query)
        // These keys match the ones read when the initial state is built, so the query survives
        // recreation.
        saved["search"] = query.text
        saved["category"] = query.category
        saved["sort"] = query.sort
        saved["price_from"] = query.priceFrom
        saved["price_to"] = query.priceTo
        saved["country"] = query.country
        saved["facets"] = query.facets
        saved["city"] = query.city
        // Clearing items and paging before the load keeps results of the previous query from
        // showing under the new one.
        mutable.update {
            it.copy(query = query, items = emptyList(), hasMore = false, page = 1, total = null, correction = "")
        }
        load(append = false)
    }

    fun setRegion(language: String, country: Int) {
        if (language !in UiCopy.languages || country < 0) return
        // A nonzero country must be the current one or appear in the loaded configuration; zero
        // passes this check.
        if (country != 0 && country != state.value.query.country &&
            state.value.configuration.countries.none { it.id == country }
        ) return
        val languageChanged = language != state.value.language
        if (!languageChanged && country == state.value.query.country) return
        prefs.edit().putString("language", language).putInt("country", country).apply()
        saved["country"] = country
        saved["city"] = 0
        // A detail fetched in the old language could land after detail is cleared below, so its
        // job is cancelled.
        if (languageChanged) detailJob?.cancel()
        mutable.update { current ->
            val query = current.query.copy(country = country, city = 0)
            var next = current.copy(
                language = language,
                query = query,
                items = emptyList(),
                hasMore = false,
                page = 1,
                total = null,
                correction = "",
            )
            if (languageChanged) {
                next = next.copy(
                    categories = emptyList(),
                    selectedId = null,
                    detail = null,
                    sellerId = null,
                )
            }
            next
        }
        // Categories are refetched when the language changed or none have been loaded yet.
        load(append = false, refreshCategories = languageChanged || state.value.categories.isEmpty())
        if (languageChanged) loadConfiguration()
    }

    fun retry() {
        // Appends again only when the last load failed and was an append; otherwise it reloads
        // page one.
        load(append = state.value.error && retryAppend, refreshCategories = state.value.categories.isEmpty())
        loadConfiguration()
    }

    fun more() {
        // Blocks overlapping page requests and requests past the last page.
        if (!state.value.loading && state.value.hasMore) load(append = true)
    }

    private fun load(append: Boolean, refreshCategories: Boolean = false) {
        // The new token makes an older load's results stale even if that job has not yet observed
        // its cancellation.
        val request = requests.begin()
        catalogJob?.cancel()
        retryAppend = append
        catalogJob = viewModelScope.launch {
            val current = state.value
            // With page 2 loaded, an append asks for page 3; a fresh load always asks for page 1.
            val page = if (append) current.page + 1 else 1
            mutable.update {
                it.copy(loading = true, error = false)
            }
            try {
                if (refreshCategories) {
                    val categories = repository.categories(current.language)
                    if (!requests.current(request)) return@launch
                    mutable.update { state ->
                        state.copy(categories = categories)
                    }
                }
                val result = repository.listings(current.language, current.query, page)
                if (!requests.current(request)) return@launch
                mutable.update {
                    it.copy(
                        items = ((if (append) it.items else emptyList()) + result.items)
                            .distinctBy(Listing::id),
                        loading = false,
                        hasMore = result.hasMore,
                        page = page,
                        total = result.total,
                        correction = result.correction,
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A stale request fails silently so it cannot flag an error over a newer load.
                if (requests.current(request)) mutable.update { it.copy(loading = false, error = true) }
            }
        }
    }

    fun open(id: Int) {
        detailJob?.cancel()
        // Starting with detailLoading true and no detail lets the screen show progress until the
        // result arrives.
        mutable.update { it.copy(selectedId = id, detail = null, detailLoading = true, detailError = false, detailGone = false) }
        detailJob = viewModelScope.launch {
            try {
                val listing = repository.detail(state.value.language, id)
                mutable.update { it.copy(detail = listing, detailLoading = false) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // A 404 from the API marks the listing as gone rather than as a retryable error.
                val gone = error is ApiException && error.status == 404
                mutable.update { it.copy(detailLoading = false, detailError = true, detailGone = gone) }
            }
        }
    }

    fun openSeller(id: Int) {
        detailJob?.cancel()
        val openedFromSeller = state.value.sellerId != null
        // Coming from a listing, or switching to a different seller, records the current listing
        // as origin; reopening the same seller keeps the earlier origin.
        if (!openedFromSeller || state.value.sellerId != id) sellerOrigin = state.value.selectedId
        mutable.update { it.copy(selectedId = null, detail = null, sellerId = id, detailLoading = false) }
    }

    fun back() {
        when {
            // Detail is checked before seller, so a listing opened over a seller view closes back
            // to that seller.
            state.value.selectedId != null -> {
                detailJob?.cancel()
                mutable.update {
                    it.copy(selectedId = null, detail = null, detailError = false)
                }
            }
            state.value.sellerId != null -> {
                val origin = sellerOrigin
                sellerOrigin = null
                mutable.update {
                    it.copy(sellerId = null)
                }
                // The remembered listing is fetched again through open, because its detail was
                // cleared when the seller view opened.
                origin?.let(::open)
            }
        }
    }

    fun close() {
        // Clears the whole stack at once, including the remembered seller origin.
        detailJob?.cancel()
        sellerOrigin = null
        mutable.update {
            it.copy(
                selectedId = null,
                detail = null,
                sellerId = null,
                detailError = false,
            )
        }
    }
}
