/*
 * Holds the owner's listings screen in one state flow and reaches the server only through the
 * injected request function. Page loads pass a null body with a query map, while bulk operations
 * pass a JSON body with an empty map. load fetches and merges pages, and action sends an operation
 * and then reloads. The selection and filter methods only edit state or trigger load. The two
 * counters are shared by the read and write jobs, so responses that arrive after a reset or a
 * newer load are dropped.
 */
package ee.renteren.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class MyListingsSession(
    private val scope: CoroutineScope,
    private val request: suspend (JSONObject?, Map<String, String>) -> JSONObject,
) {
    private val mutable = MutableStateFlow(MyListingsState())
    val state = mutable.asStateFlow()

    // Responses are only applied while these counters still match the values captured at launch.
    private var epoch = 0
    /**
     * generation rises on every load, action and reset, but epoch only on reset, so a pending
     * write survives new loads but not a reset.
     */
    private var generation = 0
    private var read: Job? = null
    private var write: Job? = null

    /**
     * Both counters are bumped as well as cancelling the jobs, so a response already past its last
     * suspension point is still ignored.
     */
    fun reset() {
        epoch++
        generation++
        read?.cancel()
        write?.cancel()
        mutable.value = MyListingsState()
    }

    fun view(grid: Boolean) = mutable.update { it.copy(grid = grid) }

    fun selection() {
        if (state.value.busy) return
        mutable.update { it.copy(selecting = !it.selecting, selected = emptySet()) }
    }

    /**
     * Only loaded rows offering "publish" can be picked, up to 100; at the cap an already selected
     * id can still be removed.
     */
    fun toggle(id: Int) {
        if (state.value.busy ||
            state.value.rows.none { it.id == id && "publish" in it.actions } ||
            state.value.selected.size >= 100 && id !in state.value.selected
        ) return
        mutable.update { value ->
            value.copy(selected = if (id in value.selected) value.selected - id else value.selected + id)
        }
    }

    fun selectLoaded() {
        if (state.value.busy) return
        // Replaces any selection with the first 100 publishable rows in loaded order.
        mutable.update { value ->
            value.copy(
                selected = value.rows.asSequence()
                    .filter { "publish" in it.actions }
                    .map(OwnListing::id)
                    .take(100)
                    .toSet(),
            )
        }
    }

    /**
     * Defaults come from the current state, so callers pass only what changes; the selection is
     * cleared and page 1 is reloaded.
     */
    fun select(
        filter: String = state.value.filter,
        query: String = state.value.query,
        sort: String = state.value.sort,
    ) {
        if (state.value.busy) return
        mutable.update {
            it.copy(
                filter = filter,
                query = query.take(120),
                sort = sort,
                selected = emptySet(),
                selecting = false,
                notice = false,
            )
        }
        load()
    }

    fun load(append: Boolean = false) {
        val current = state.value
        // Appending is refused while a page is loading or when no further page exists.
        if (current.busy || append && (current.loading || !current.more)) return

        read?.cancel()
        val token = ++generation
        val started = epoch
        // With page 2 loaded, an append requests page 3, while state keeps page 2 until the
        // response lands.
        val page = if (append) current.page + 1 else 1

        mutable.update {
            it.copy(
                rows = if (append) it.rows else emptyList(),
                page = if (append) it.page else 0,
                loading = true,
                selected = if (append) it.selected else emptySet(),
                error = null,
                message = null,
            )
        }

        val query = mapOf(
            "filter" to current.filter,
            "q" to current.query,
            "sort" to current.sort,
            "page" to page.toString(),
        )

        read = scope.launch {
            try {
                val response = request(null, query)
                val rows = response.objects("items").map(OwnListing::parse)
                // Checked after parsing, so a load started later, an action or a reset makes this
                // result stale.
                if (token != generation || started != epoch) return@launch

                mutable.update {
                    it.copy(
                        rows = if (append) (it.rows + rows).distinctBy(OwnListing::id) else rows,
                        counts = response.optJSONObject("counts")
                            ?.let { counts -> counts.keys().asSequence().associateWith(counts::getInt) }
                            .orEmpty(),
                        total = response.optInt("total"),
                        page = response.optInt("page", page),
                        more = response.optBoolean("has_more"),
                        loading = false,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation ends the job instead of being reported as an
                // error.
                throw error
            } catch (error: Exception) {
                if (token == generation && started == epoch) {
                    mutable.update { it.copy(loading = false, error = (error as? ApiException)?.code ?: "network", message = (error as? ApiException)?.displayMessage) }
                }
            }
        }
    }

    fun action(operation: String, ids: Set<Int>) {
        val current = state.value
        // Every id must be a loaded row that offers this operation, and at most 100 ids are sent.
        if (current.busy || current.loading || ids.isEmpty() || ids.size > 100 ||
            ids.any { id -> current.rows.none { it.id == id && operation in it.actions } }
        ) return

        read?.cancel()
        // Bumping generation makes the cancelled read's result, if it still arrives, be ignored.
        generation++
        val token = epoch
        mutable.update { it.copy(busy = true, error = null, message = null, notice = false) }
        write = scope.launch {
            try {
                // Ids are sent sorted, so {7, 3} becomes [3, 7].
                request(JSONObject().put("operation", operation).put("ids", JSONArray(ids.sorted())), emptyMap())
                if (token != epoch) return@launch
                mutable.update { it.copy(busy = false, selecting = false, selected = emptySet(), notice = true) }
                // Called after busy is cleared, because load returns at once while busy is set.
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == epoch) mutable.update { it.copy(busy = false, error = (error as? ApiException)?.code ?: "network", message = (error as? ApiException)?.displayMessage) }
            }
        }
    }
}
