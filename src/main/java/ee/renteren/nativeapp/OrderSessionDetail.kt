/*
 * Loads one order's detail into the shared state flow, either fresh or with older history
 * appended. A response or error is dropped when its version no longer matches generation, so a
 * newer request's result is never overwritten.
 */
package ee.renteren.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONArray

internal suspend fun OrderSession.loadDetail(
    append: Boolean,
    state: OrderState,
    kind: String,
    id: String,
    version: Int
) {
    try {
        val before = if (append) {
            // Paging cursor: the id of the last history entry already loaded, so the server
            // returns older entries; with no entries it is 0.
            state.detail?.history?.lastOrNull()?.optInt("id") ?: 0
        } else {
            0
        }
        val response = request(
            null,
            mapOf(
                "mode" to "detail",
                "kind" to kind,
                "id" to id,
                "before" to before.toString()
            )
        )
        // A newer request has superseded this one.
        if (version != generation) {
            return
        }
        val parsed = if (append) {
            val history = JSONArray()
            (state.detail!!.history + response.objects("history"))
                .distinctBy { it.getInt("id") }
                .forEach(history::put)
            response.put("history", history)
            response
        } else {
            response
        }
        mutable.update { it.copy(loading = false, detail = OrderDetail(parsed)) }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of showing up as an error.
        throw exception
    } catch (exception: Exception) {
        if (version == generation) {
            mutable.update { it.copy(loading = false, error = error(exception)) }
        }
    }
}
