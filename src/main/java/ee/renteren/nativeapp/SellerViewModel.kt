package ee.renteren.nativeapp

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ee.renteren.shared.Listing
import ee.renteren.shared.SearchQuery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One seller's public page: the chosen section (active, sold, reviews, about), the search within
 * it and the pages loaded so far. A 404 marks the seller as unavailable rather than failed.
 */
data class SellerState(
    val section: String = "active",
    val query: SearchQuery = SearchQuery(),
    val data: SellerPage? = null,
    val loading: Boolean = true,
    val unavailable: Boolean = false,
    val error: Boolean = false,
)

/** Reads the seller screen's state held behind an untyped State. */
fun sellerScreenState(state: State<*>): SellerState = state.value as SellerState

class SellerViewModel(private val repository: CatalogRepository = CatalogRepository()) : ViewModel() {
    private val mutable = MutableStateFlow(SellerState())
    val state: StateFlow<SellerState> = mutable.asStateFlow()

    private val requests = CatalogRequestGate()
    private var job: Job? = null
    private var id = 0
    private var language = ""
    private var page = 1
    private var retryAppend = false

    fun start(id: Int, language: String) {
        // Coming back to a seller already loaded in this language keeps what was shown.
        if (id == this.id && language == this.language && state.value.data != null) return
        this.id = id
        this.language = language
        load(append = false)
    }

    fun select(section: String) {
        if (section == state.value.section) return
        mutable.update { it.copy(section = section) }
        load(append = false)
    }

    fun search(query: SearchQuery) {
        mutable.update { it.copy(query = query) }
        load(append = false)
    }

    fun retry() = load(append = retryAppend)

    fun loadMore() {
        if (!state.value.loading && state.value.data?.hasMore == true) load(append = true)
    }

    private fun load(append: Boolean) {
        // The same gate as the catalog: only the newest request may write its result.
        val request = requests.begin()
        job?.cancel()
        retryAppend = append
        val current = state.value
        val next = if (append) page + 1 else 1
        mutable.update { it.copy(loading = true, error = false, unavailable = false) }
        job = viewModelScope.launch {
            try {
                val result = repository.seller(language, id, current.section, current.query, next)
                if (!requests.current(request)) return@launch
                page = next
                mutable.update {
                    val old = it.data
                    it.copy(
                        loading = false,
                        data = if (append && old != null) result.copy(
                            items = (old.items + result.items).distinctBy(Listing::id),
                            reviews = (old.reviews + result.reviews).distinctBy(PublicReview::id),
                        ) else result,
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                val gone = error is ApiException && error.status == 404
                if (requests.current(request)) mutable.update { it.copy(loading = false, error = !gone, unavailable = gone) }
            }
        }
    }
}
