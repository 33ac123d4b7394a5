/*
 * Fetches one page of the order list for the state's kind, side, filter and query, then replaces
 * the list or extends it. Stale results are discarded by comparing version with generation.
 */
package ee.renteren.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun OrderSession.loadList(
    delayFirst: Boolean,
    state: OrderState,
    page: Int,
    version: Int,
    append: Boolean
) {
    try {
        if (delayFirst) {
            // Waits 350 ms before sending; if the coroutine is cancelled during the wait, no
            // request is made.
            delay(350)
        }
        val response = request(
            null,
            mapOf(
                "mode" to "list",
                "kind" to state.kind,
                "side" to state.side,
                "filter" to state.filter,
                "q" to state.query,
                "page" to page.toString()
            )
        )
        // A newer request has superseded this one.
        if (version != generation) {
            return
        }
        val rows = response.objects("items").map(OrderRow::parse)
        mutable.update { current ->
            current.copy(
                loading = false,
                more = response.optBoolean("has_more"),
                page = page,
                items = (if (append) current.items + rows else rows)
                    .distinctBy { "${it.kind}:${it.id}" }
            )
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Only a still-current request may report its failure.
        if (version == generation) {
            mutable.update { it.copy(loading = false, error = error(exception)) }
        }
    }
}
