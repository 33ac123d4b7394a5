/*
 * Runs a checkout flow and publishes every change as an immutable CheckoutState through `state`.
 * open() restores any stored submission and loads the cart summary; edits then set handover,
 * recipient and pickup point, preview() fetches a quote and submit() sends it. Reads share the
 * single `read` job and are fenced by `generation`, so a late result from a replaced read is
 * discarded. Submissions run in `write`, are saved to `storage` under `mutex` before the request,
 * and are fenced only by `epoch`, which reset() alone bumps.
 */
package ee.renteren.nativeapp

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * `request` receives a JSON body (null for reads) plus query parameters and returns the parsed
 * response; `actor` yields the signed-in user id, and send() does nothing when it is below 1.
 */
class CheckoutSession(
    private val scope: CoroutineScope,
    private val request: suspend (JSONObject?, Map<String, String>) -> JSONObject,
    private val storage: SessionStore,
    private val actor: () -> Int,
) {
    private val mutable = MutableStateFlow(CheckoutState())
    val state: StateFlow<CheckoutState> = mutable.asStateFlow()
    /**
     * Holds the running summary, points or quote job; each starter cancels the previous one, so at
     * most one such job is live.
     */
    private var read: Job? = null
    /**
     * Holds the submission job, which only reset() cancels.
     */
    private var write: Job? = null
    /**
     * Serialises storage load, save and clear so that no two of them run at the same time on the
     * IO dispatcher.
     */
    private val mutex = Mutex()
    /**
     * The submit payload awaiting a successful response; while it is non-null, retry() can resend
     * it unchanged.
     */
    private var pending: JSONObject? = null
    // Bumped by reset(); stale results of any job started before it are dropped.
    private var epoch = 0
    // Bumped whenever a running read is superseded; stale read results are dropped.
    private var generation = 0

    private fun error(e: Exception) = (e as? ApiException)?.code ?: "temporarily_unavailable"

    /**
     * A running or stored submission freezes every edit, point search, preview and submit.
     */
    private fun editable() = !state.value.busy && !state.value.pending

    fun open(cartId: Int) {
        if (state.value.busy) return
        read?.cancel()
        val v = epoch
        val g = ++generation
        mutable.value = CheckoutState(active = true, cartId = cartId, loading = true)
        read = scope.launch {
            try {
                // An unparsable stored string becomes null and is treated as if nothing had been
                // stored.
                val saved = withContext(Dispatchers.IO) { mutex.withLock { storage.load() } }?.let { runCatching { JSONObject(it) }.getOrNull() }
                // Checked after the IO hop: if reset() or any newer read ran during the load, this
                // job leaves without touching state.
                if (v != epoch || g != generation) return@launch
                // A stored submission is only restored for the same signed-in actor.
                val restored = saved?.takeIf { it.optInt("actor") == actor() && actor() > 0 }?.optJSONObject("payload")
                pending = restored
                // A restored cart wins over the argument, so open(7) with a stored cart_id of 5
                // loads the summary for cart 5.
                val restoredCartId = restored?.getInt("cart_id") ?: cartId
                mutable.update { it.copy(cartId = restoredCartId, pending = restored != null, handover = restored?.optString("handover") ?: "arrange", recipient = CheckoutRecipient.parse(restored?.optJSONObject("recipient")), remember = restored?.optBoolean("remember") ?: false) }
                val result = request(null, mapOf("cart_id" to restoredCartId.toString()))
                // The summary's recipient is used only when nothing was restored, so restored
                // input is not overwritten.
                if (v == epoch && g == generation) mutable.update { it.copy(loading = false, summary = result, recipient = if (restored == null) CheckoutRecipient.parse(result.optJSONObject("recipient")) else it.recipient) }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is never reported as an error code.
                throw e
            } catch (e: Exception) {
                if (v == epoch && g == generation) mutable.update { it.copy(loading = false, error = error(e)) }
            }
        }
    }

    fun close() {
        if (state.value.busy) return
        // Bumped before cancelling so a result that has already passed its suspension point is
        // still dropped.
        generation++
        read?.cancel()
        mutable.value = CheckoutState()
    }

    fun reset() {
        epoch++
        generation++
        read?.cancel()
        write?.cancel()
        pending = null
        mutable.value = CheckoutState()
        // The clear is fire-and-forget; the mutex keeps it from overlapping a save or load.
        scope.launch { withContext(Dispatchers.IO) { mutex.withLock { storage.clear() } } }
    }

    fun handover(value: String) {
        if (!editable() || value !in listOf("arrange", "point")) return
        // Point handover is refused when the summary offers no services.
        if (value == "point" && state.value.summary?.objects("services").isNullOrEmpty()) return
        generation++
        read?.cancel()
        mutable.update { it.copy(loading = false, handover = value, step = "details", quote = null, error = null) }
    }

    fun recipient(value: CheckoutRecipient) {
        if (!editable() || state.value.summary == null) return
        generation++
        read?.cancel()
        // Fields are truncated to 80 characters, or 254 for email, and any earlier quote is
        // discarded because it no longer matches.
        mutable.update { it.copy(loading = false, recipient = value.copy(name = value.name.take(80), surname = value.surname.take(80), phone = value.phone.take(80), email = value.email.take(254)), quote = null, error = null) }
    }

    fun remember(value: Boolean) {
        if (!editable() || state.value.summary == null) return
        generation++
        read?.cancel()
        mutable.update { it.copy(loading = false, remember = value, quote = null) }
    }

    fun chooseService(id: Int) {
        if (!editable()) return
        val service = state.value.summary?.objects("services")?.firstOrNull { it.getInt("id") == id } ?: return
        val countries = service.getJSONArray("countries")
        val codes = (0 until countries.length()).map { countries.getString(it) }
        // The current country is kept when the newly chosen service supports it, otherwise the
        // service's first country is taken.
        val selected = if (state.value.country in codes) state.value.country else codes.first()
        mutable.update { it.copy(step = "points", service = id, country = selected, query = "") }
        loadPoints()
    }

    fun search(value: String) {
        if (!editable()) return
        mutable.update { it.copy(query = value.take(80)) }
        loadPoints(debounce = true)
    }

    fun country(value: String) {
        if (!editable()) return
        val services = state.value.summary?.objects("services") ?: return
        val service = services.firstOrNull { it.getInt("id") == state.value.service } ?: return
        val countries = service.getJSONArray("countries")
        if ((0 until countries.length()).none { countries.getString(it) == value }) return
        mutable.update { it.copy(country = value) }
        loadPoints()
    }

    fun loadPoints(append: Boolean = false, debounce: Boolean = false) {
        val s = state.value
        // Appending is allowed only while idle and when the last page reported `has_more`.
        if (!editable() || append && (s.loading || !s.more)) return
        read?.cancel()
        val g = ++generation
        // For example, with page 2 loaded, appending requests page 3 while a fresh search restarts
        // at 1.
        val page = if (append) (s.page + 1) else 1
        mutable.update { it.copy(loading = true, points = if (append) it.points else emptyList(), error = null) }
        read = scope.launch {
            try {
                // Because each search() cancels the previous job, rapid typing restarts this delay
                // and only the last query reaches the server.
                if (debounce) delay(350)
                val result = request(null, mapOf("mode" to "points", "cart_id" to s.cartId.toString(), "service_id" to s.service.toString(), "country" to s.country, "q" to s.query, "page" to page.toString()))
                // Merged pages are deduplicated by id, keeping the first copy, so overlap between
                // pages never yields duplicate rows.
                if (g == generation) mutable.update { current -> current.copy(loading = false, points = (if (append) current.points + result.objects("items") else result.objects("items")).distinctBy { it.getInt("id") }, page = page, more = result.optBoolean("has_more")) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (g == generation) mutable.update { it.copy(loading = false, error = error(e)) }
            }
        }
    }

    fun selectPoint(id: Int) {
        if (!editable()) return
        val point = state.value.points.firstOrNull { it.getInt("id") == id } ?: return
        generation++
        read?.cancel()
        mutable.update { it.copy(loading = false, step = "details", point = point, quote = null, error = null) }
    }

    fun back() {
        // close() itself ignores a busy session, so back() does nothing during a send but closes
        // when only a stored submission blocks edits.
        if (!editable()) return close()
        generation++
        read?.cancel()
        if (state.value.step != "details") mutable.update { it.copy(loading = false, step = "details", error = null) } else close()
    }

    private fun input(): JSONObject {
        val s = state.value
        // `point_id` is 0 and `remember` false for arranged handover; the recipient is sent only
        // with a pickup point.
        return JSONObject().put("cart_id", s.cartId).put("handover", s.handover).put("point_id", if (s.handover == "point") s.point?.optInt("id") ?: 0 else 0).put("remember", s.handover == "point" && s.remember).also {
            if (s.handover == "point") it.put("recipient", s.recipient.json())
        }
    }

    fun preview() {
        val s = state.value
        if (!editable() || s.loading || s.summary == null) return
        // Missing point or invalid recipient set an error code locally without any request.
        if (s.handover == "point" && s.point == null) return mutable.update { it.copy(error = "choose_point") }
        if (s.handover == "point" && !s.recipient.valid()) return mutable.update { it.copy(error = "recipient_invalid") }
        read?.cancel()
        val g = ++generation
        val body = input().put("action", "quote")
        mutable.update { it.copy(loading = true, quote = null, error = null) }
        read = scope.launch {
            try {
                val result = request(body, emptyMap())
                if (g == generation) mutable.update { it.copy(loading = false, step = "review", quote = result) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (g == generation) mutable.update { value -> value.copy(loading = false, error = error(e)) }
            }
        }
    }

    fun submit() {
        val s = state.value
        val quote = s.quote ?: return
        if (!editable() || s.loading || s.step != "review") return
        // A fresh request_id is made per submit, while retry() resends the same payload and
        // therefore the same request_id.
        pending = input().put("action", "submit").put("confirmed", true).put("quote_token", quote.getString("quote_token")).put("request_id", UUID.randomUUID().toString())
        send()
    }

    fun retry() {
        if (state.value.busy || pending == null) return
        send()
    }

    /**
     * Clears the conversation id once the caller has acted on it, so it is handled once.
     */
    fun consumed() {
        mutable.update { it.copy(conversation = null) }
    }

    private fun send() {
        val payload = pending ?: return
        val user = actor()
        // Without a signed-in actor nothing is saved or sent and the state stays as it was.
        if (user < 1) return
        val v = epoch
        read?.cancel()
        generation++
        mutable.update { it.copy(loading = false, busy = true, pending = true, error = null) }
        write = scope.launch {
            try {
                // Persist the submission first so it can be retried after a restart.
                withContext(Dispatchers.IO) { mutex.withLock { storage.save(JSONObject().put("actor", user).put("payload", payload).toString()) } }
                // A reset() during the save stops the job before any request is made.
                if (v != epoch) return@launch
                val result = request(payload, emptyMap())
                // After a reset() the response is ignored, and the storage clear already issued by
                // reset() stands.
                if (v != epoch) return@launch
                // Storage is cleared before `pending` is nulled, so a failure here leaves the
                // submission retryable.
                withContext(Dispatchers.IO) { mutex.withLock { storage.clear() } }
                pending = null
                mutable.update { it.copy(busy = false, pending = false, step = "details", quote = null, conversation = result.getInt("conversation_id")) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (v == epoch) {
                    // Client errors will not succeed on retry, so the stored submission is dropped.
                    if (e is ApiException && e.status in 400..499) {
                        withContext(Dispatchers.IO) { mutex.withLock { storage.clear() } }
                        pending = null
                    }
                    // On a network or server error `pending` survives, so the session stays on its
                    // step with its quote for retry(); after a client error it returns to details
                    // without a quote.
                    mutable.update { value -> value.copy(busy = false, pending = pending != null, step = if (pending == null) "details" else value.step, quote = if (pending == null) null else value.quote, error = error(e)) }
                }
            }
        }
    }
}
