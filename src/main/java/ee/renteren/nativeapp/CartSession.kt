/*
 * Keeps the cart's UI state in a state flow and sends cart actions one at a time through the
 * injected request function. Each public action builds a JSON body and hands it to run, which
 * marks the state busy, launches the request in the given scope and folds the reply back in as
 * either a cart or a conversation id. reset bumps the epoch so replies to earlier requests are
 * dropped, and consumed clears a conversation id once it has been handled.
 */
package ee.renteren.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class CartSession(
    private val scope: CoroutineScope,
    private val request: suspend (JSONObject?) -> JSONObject
) {
    private val mutable = MutableStateFlow(CartState())
    val state: StateFlow<CartState> = mutable.asStateFlow()
    // Bumped on reset so that responses to earlier requests are ignored.
    private var epoch = 0

    fun reset() {
        epoch++
        mutable.value = CartState()
    }

    fun consumed() {
        mutable.update { it.copy(conversation = null) }
    }

    fun load() = run(null)

    fun add(listing: Int) {
        run(JSONObject().put("action", "add").put("listing_id", listing))
    }

    fun change(item: CartItem, quantity: Int) {
        // Quantities outside 1..100 are ignored with no request and no state change.
        if (quantity !in 1..100) return
        run(action(item, "quantity").put("quantity", quantity))
    }

    fun remove(item: CartItem) = run(action(item, "remove"))

    fun negotiate(item: CartItem) = run(action(item, "request").put("handover", "arrange"))

    /**
     * Carries the revision of the cart last loaded; after a 409 conflict run reloads the cart so
     * later actions send the newer revision.
     */
    private fun action(item: CartItem, action: String) =
        JSONObject()
            .put("action", action)
            .put("id", item.id)
            .put("revision", state.value.cart?.revision)

    private fun run(input: JSONObject?) {
        // Only one request runs at a time; calls made while busy are dropped, not queued.
        if (state.value.busy) return
        val version = epoch
        mutable.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                val result = request(input)
                // A reply with conversation_id sets only conversation and keeps the current cart;
                // any other reply is parsed as the cart.
                if (version == epoch) mutable.update {
                    if (result.has("conversation_id")) {
                        it.copy(busy = false, conversation = result.getInt("conversation_id"))
                    } else {
                        it.copy(cart = NativeCart.parse(result), busy = false)
                    }
                }
            } catch (caught: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a network error.
                throw caught
            } catch (caught: Exception) {
                if (version != epoch) return@launch
                mutable.update {
                    it.copy(
                        busy = false,
                        error = (caught as? ApiException)?.code ?: "network_error"
                    )
                }
                // On a conflict the cart is reloaded to pick up the current revision.
                if (caught !is ApiException || caught.status != 409) return@launch
                // A failed reload is ignored, so the error from the first request stays in the
                // state.
                try {
                    val data = NativeCart.parse(request(null))
                    // Checked again because reset may run while the reload is in flight.
                    if (version != epoch) return@launch
                    mutable.update { it.copy(cart = data) }
                } catch (_: Exception) {
                }
            }
        }
    }
}
