/*
 * Drives an order screen from a single StateFlow: list and detail reads, action forms, and one
 * outgoing request that persists across restarts. Reads run in the read job and carry the current
 * generation, so any later open, close, load, detail or send makes an older response be dropped.
 * Writes, countdowns and photo loads carry epoch instead, which only reset() changes, so they
 * survive navigation but not a reset. An outgoing request lives in pending and is saved to storage
 * under mutex before it is sent; it is cleared once answered or rejected with a 4xx. While busy,
 * most entry points return early.
 */
package ee.renteren.nativeapp

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * request takes a body (or null) and a header map and returns the JSON response; actor gives the
 * current user number, and a value below 1 stops any send; image fetches a photo's bytes, and null
 * leaves no image shown.
 */
class OrderSession(private val scope: CoroutineScope, internal val request: suspend (JSONObject?, Map<String, String>) -> JSONObject, internal val storage: SessionStore, internal val actor: () -> Int, private val image: suspend (OrderPhoto) -> ByteArray?) {
    /**
     * mutex wraps every storage save and clear written in this class, so a reset's clear cannot
     * run in the middle of a save.
     */
    internal val mutable = MutableStateFlow(OrderState()); val state: StateFlow<OrderState> = mutable.asStateFlow(); internal val mutex = Mutex(); private var read: Job? = null
    /**
     * epoch is bumped only by reset(); generation is bumped by open, close, reset, load, detail
     * and send(), and a read only applies its result while its captured generation is still
     * current.
     */
    private var write: Job? = null; private var photoJob: Job? = null; private var timer: Job? = null; internal var pending: JSONObject? = null; internal var epoch = 0; internal var generation = 0

    /**
     * Side, filter and query survive reopening; only the order view and form fields are cleared
     * before openSession runs with the captured epoch and generation.
     */
    fun open(id: String? = null, kind: String = "live") { if (mutable.value.busy) return; read?.cancel(); val version = epoch; val opening = ++generation
        mutable.update { it.copy(active = true, kind = kind, detail = null, form = "", text = "", hold = "", error = null, notice = false) }
        scope.launch { openSession(version, opening, id, kind) } }

    /**
     * The write job is not cancelled here, so a request in flight still completes and clears
     * pending after the screen closes.
     */
    fun close() { if (mutable.value.busy) return; generation++; read?.cancel(); timer?.cancel(); photoJob?.cancel(); mutable.update { it.copy(active = false, detail = null, form = "", text = "", hold = "", photo = null, image = null) } }
    /**
     * Starts a new epoch, so every launched job that checks epoch stops touching state, and wipes
     * the stored request on the IO dispatcher.
     */
    fun reset() { epoch++; generation++; read?.cancel(); write?.cancel(); timer?.cancel(); photoJob?.cancel(); pending = null; mutable.value = OrderState(); scope.launch { withContext(Dispatchers.IO) { mutex.withLock { storage.clear() } } } }
    /**
     * Refetches whatever is on screen: the open detail with its own id and kind, or otherwise the
     * list.
     */
    fun languageChanged() { if (!mutable.value.active || mutable.value.busy) return; mutable.value.detail?.let { detail(it.id, it.kind) } ?: load() }
    /**
     * Any value outside the allowed sets is ignored as a whole, leaving state unchanged and no
     * load started.
     */
    fun select(side: String = mutable.value.side, kind: String = mutable.value.kind, filter: String = mutable.value.filter) { if (mutable.value.busy || side !in listOf("buy", "sell") || kind !in listOf("live", "test") || filter !in filters) return; mutable.update { it.copy(side = side, kind = kind, filter = filter) }; load() }
    /**
     * The query is cut to 100 characters before the debounced load.
     */
    fun search(q: String) { if (mutable.value.busy) return; mutable.update { it.copy(query = q.take(100)) }; load(debounce = true) }
    /**
     * Appending needs a finished previous page and more=true; for example, page 2 loaded with
     * more=true asks for page 3 and keeps the current items, while a fresh load asks for page 1
     * and empties the list.
     */
    fun load(append: Boolean = false, debounce: Boolean = false) { val s = mutable.value; if (s.busy || append && (s.loading || !s.more)) return; read?.cancel(); val version = ++generation; val page = if (append) s.page + 1 else 1; mutable.update { it.copy(loading = true, items = if (append) it.items else emptyList(), error = null) }
        read = scope.launch {
            // Typing into the search field waits briefly so only the last query is sent
            if (debounce) delay(350); if (version != generation) return@launch
            val body = JSONObject().put("side", s.side).put("kind", s.kind).put("filter", s.filter).put("page", page).also { if (s.query.trim().isNotEmpty()) it.put("q", s.query.trim()) }
            try { val response = withContext(Dispatchers.IO) { request(body, mapOf("Action" to "orders", "Accept" to "application/json")) }; if (version != generation) return@launch
                // A response without items gives an empty list rather than an error.
                val list = response.optJSONArray("items"); val parsed = List(list?.length() ?: 0) { OrderRow.parse(list!!.getJSONObject(it)) }
                // Rows are deduplicated by kind and id, keeping the first copy, so a row shifted
                // from page 2 onto page 3 between requests shows once.
                mutable.update { it.copy(loading = false, items = (if (append) it.items + parsed else parsed).distinctBy { row -> "${row.kind}:${row.id}" }, page = page, more = response.optBoolean("more")) } }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (version == generation) mutable.update { it.copy(loading = false, error = error(e)) } }
        } }

    /**
     * Appending history needs the loaded detail to report history_more and no load in progress;
     * opening a detail clears any form and hold token.
     */
    fun detail(id: String, kind: String = mutable.value.kind, append: Boolean = false) { val s = mutable.value; if (s.busy || append && (s.loading || !(s.detail?.data?.optBoolean("history_more") ?: false))) return; read?.cancel(); val version = ++generation; mutable.update { it.copy(loading = true, form = "", hold = "", error = null) }
        read = scope.launch {
            // Older history is requested from the history_cursor of the detail already shown.
            val body = JSONObject().put("kind", kind).put("id", id).also { if (append) it.put("history_direction", "older").put("history_before", s.detail?.data?.opt("history_cursor")) }
            try { val response = withContext(Dispatchers.IO) { request(body, mapOf("Action" to "order_get", "Accept" to "application/json")) }; if (version != generation) return@launch
                // On append, the response's history is replaced by known entries followed by the
                // older ones, with duplicate ids kept once, so the new OrderDetail holds the whole
                // history.
                mutable.update { it.copy(loading = false, detail = OrderDetail(if (append) response.put("history", JSONArray((it.detail?.history.orEmpty() + response.objects("history")).distinctBy { h -> h.getInt("id") })) else response)) } }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (version == generation) mutable.update { it.copy(loading = false, error = error(e)) } }
        } }

    /**
     * Steps out one level at a time: from a form to its detail, from a detail to the reloaded
     * list, from the list to closed.
     */
    fun back() { if (mutable.value.busy) return; if (mutable.value.form.isNotEmpty()) { timer?.cancel(); mutable.update { it.copy(form = "", text = "", reason = "", hold = "", error = null) } }
        else if (mutable.value.detail != null) { mutable.update { it.copy(detail = null) }; load() } else close() }
    /**
     * Only actions the loaded detail offers can open a form; chat has no input and is submitted at
     * once.
     */
    fun form(action: String) { val s = mutable.value; if (s.busy || s.pending || s.loading || action !in (s.detail?.actions ?: emptyList())) return; mutable.update { it.copy(form = action, text = "", reason = "", hold = "", error = null, notice = false) }; if (action == "chat") submit() }
    /**
     * Cancel text is capped at 1000 characters and other text at 3000; text is frozen once a hold
     * token exists, because the confirming cancel resends it with that token.
     */
    fun text(value: String) { if (!mutable.value.busy && !mutable.value.pending && mutable.value.hold.isEmpty()) mutable.update { it.copy(text = value.take(if (it.form == "cancel") 1000 else 3000), error = null) } }
    fun reason(value: String) { if (!mutable.value.busy && !mutable.value.pending) mutable.update { it.copy(reason = value, error = null) } }
    /**
     * A form whose action the detail no longer lists is not submitted.
     */
    fun submit() { val s = mutable.value; val d = s.detail ?: return; if (s.busy || s.pending || s.form !in d.actions) return
        // A cancel needs at least three characters of trimmed text.
        if (s.form == "cancel" && s.text.trim().length < 3) { mutable.update { it.copy(error = "reason_required") }; return }
        // The dispute reason must be a key of the detail's dispute_reasons object.
        if (s.form == "dispute" && !d.data.getJSONObject("dispute_reasons").has(s.reason)) { mutable.update { it.copy(error = "dispute_reason_required") }; return }
        // While a hold countdown is still running, submit does nothing.
        if (s.hold.isNotEmpty() && s.waitSeconds > 0) return
        // A cancel without a hold token is first prepared; the confirmed cancel carries the token
        val action = if (s.form == "cancel" && s.hold.isEmpty()) "cancel_prepare" else s.form
        // A fresh request_id is drawn on each submit; retry() resends the same body and id.
        val p = JSONObject().put("id", d.id).put("kind", d.kind).put("revision", d.revision).put("request_id", UUID.randomUUID().toString()).put("action", action).also { if (s.form in listOf("cancel", "dispute")) it.put("text", s.text.trim()) }.also { if (s.form == "dispute") it.put("reason", s.reason) }.also { if (s.hold.isNotEmpty()) it.put("hold_token", s.hold) }; pending = p; send() }
    fun retry() { if (!mutable.value.busy && pending != null) send() }; fun consumedConversation() { mutable.update { it.copy(conversation = null) } }
    // The request keeps its request_id until a response arrives, so retry() resends the identical
    // body; it is stored first, so openSession restores it after a restart. The read is cancelled
    // and generation bumped so no list or detail response lands while busy. With no actor (below 1)
    // nothing is sent and busy stays false.
    private fun send() { val p = pending ?: return; val version = epoch; val user = actor(); if (user < 1) return; read?.cancel(); generation++; mutable.update { it.copy(loading = false, busy = true, pending = true, error = null) }
        write = scope.launch {
            // The actor is stored with the payload so a restored request can be tied to its user.
            try { withContext(Dispatchers.IO) { mutex.withLock { storage.save(JSONObject().put("actor", user).put("payload", p).toString()) } }; if (version != epoch) return@launch
                val response = withContext(Dispatchers.IO) { request(p, mapOf("Action" to "order_respond", "Actor" to user.toString(), "Accept" to "application/json")) }; if (version != epoch) return@launch; withContext(Dispatchers.IO) { clearStorage() }; pending = null
                // Missing fields read as an empty token and zero wait.
                val token = response.optString("hold_token"); val wait = response.optInt("wait_seconds")
                mutable.update { it.copy(busy = false, pending = false, conversation = response.optInt("conversation_id").takeIf { id -> id > 0 }, hold = token, waitSeconds = wait, notice = token.isEmpty()) }
                // A done action closes its form and reloads the order; a prepared cancel keeps its form for the confirmation.
                if (token.isEmpty()) detail(p.getString("id"), p.getString("kind"))
                // With wait 3, three one-second ticks bring waitSeconds to 0, after which submit
                // sends the confirmed cancel.
                if (token.isNotEmpty() && wait > 0) { timer?.cancel(); timer = scope.launch { repeat(wait) { delay(1000); if (version != epoch) return@launch; mutable.update { old -> old.copy(waitSeconds = old.waitSeconds - 1) } } } } }
            // A language change during the request cancels its reply; the request stays pending for retry().
            catch (e: CancellationException) { if (version == epoch) mutable.update { it.copy(busy = false, pending = pending != null) }; throw e }
            // A client error drops the stored request; any other failure keeps it pending for retry().
            catch (e: Exception) { if (version == epoch) { if (e is ApiException && e.status in 400..499) { withContext(Dispatchers.IO) { clearStorage() }; pending = null }; mutable.update { it.copy(busy = false, pending = pending != null, error = error(e)) } } }
        } }

    /**
     * Choosing another photo or null cancels the previous fetch; the result applies only if the
     * same photo is still shown in the same epoch, and a failure just ends the loading flag.
     */
    fun showPhoto(photo: OrderPhoto?) { photoJob?.cancel(); val version = epoch; mutable.update { it.copy(photo = photo, image = null, imageLoading = photo != null) }; if (photo == null) return
        photoJob = scope.launch { try { val bytes = image(photo); if (version == epoch && mutable.value.photo == photo) mutable.update { it.copy(image = bytes, imageLoading = false) } } catch (e: CancellationException) { throw e } catch (e: Exception) { if (version == epoch && mutable.value.photo == photo) mutable.update { it.copy(imageLoading = false) } } } }
    /**
     * Any failure that is not an ApiException maps to temporarily_unavailable.
     */
    fun error(error: Exception) = (error as? ApiException)?.code ?: "temporarily_unavailable"
    // Scope and request key of the last send(kind, id, text, conversationId) below.
    private var restoreScopeKind = ""; private var restoreScopeId = ""; private var creation = ""
    private fun newCreationKey() = UUID.randomUUID().toString()

    /**
     * Sends a message or prepares a cancel for one order, reusing a pending request only when it
     * matches this order, conversation and trimmed text.
     */
    fun send(kind: String, id: String, text: String, conversationId: Int?) {
        val user = actor().takeIf { it > 0 } ?: return
        val p = pending?.let {
            restoreScopeKind = kind
            restoreScopeId = id
            // Because let is inline, these returns leave send entirely, so a pending request for
            // another scope blocks a new one.
            if (it.get("id") != id || it.get("kind") != kind) return
            if ((if (it.has("conversation_id")) it.getInt("conversation_id") else null) != conversationId) return
            if (it.optString("text").trim() != text.trim()) return
            // The stored key is reused and the payload deep-copied through its JSON text, so a
            // resend carries the same key.
            creation = it.optString("key")
            JSONObject(it.toString())
        } ?: run {
            restoreScopeKind = kind
            restoreScopeId = id
            val payload = JSONObject().put("id", id).put("kind", kind)
            // Without a conversation, subject_type is purchase_order for that kind and user for
            // every other kind.
            if (conversationId == null) payload.put("subject_type", if (kind == "purchase_order") "purchase_order" else "user") else payload.put("conversation_id", conversationId)
            payload.put("text", text).put("subject_id", user).put("key", newCreationKey())
            pending = payload
            payload
        }
        val version = epoch
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    mutex.withLock { storage.save(JSONObject().put("actor", user).put("payload", p).toString()) }
                }
                // stop if the session changed meanwhile
                if (version != epoch) return@launch
                // Unlike send(), this request goes out with no headers.
                val j = request(p, emptyMap())
                if (version != epoch) return@launch
                val previous = state.value.detail
                // A detail is fetched only for a prepared outcome whose order is not the one
                // already shown.
                val detail = when {
                    !j.optBoolean("outcome_prepare") -> previous
                    previous?.id == p.getString("id") && previous.kind == p.getString("kind") -> previous
                    else -> OrderDetail(request(null, mapOf("mode" to "detail", "id" to p.getString("id"), "kind" to p.getString("kind"))))
                }
                if (version != epoch) return@launch
                withContext(Dispatchers.IO) { mutex.withLock { storage.clear() } }
                pending = null
                mutable.update { it.copy(busy = false, pending = false) }
                if (j.optBoolean("outcome_prepare")) {
                    // wait_ms rounds up to whole seconds, defaulting to 3000: 3000 gives 3, 2500
                    // gives 3, 0 gives 0 and starts no ticks.
                    mutable.update {
                        it.copy(
                            detail = detail,
                            form = "cancel",
                            text = p.optString("text"),
                            hold = j.getString("hold_token"),
                            waitSeconds = (j.optInt("wait_ms", 3000) + 999) / 1000,
                        )
                    }
                    timer?.cancel()
                    // count the wait down once per second
                    timer = scope.launch {
                        // Ticks stop at 0, and the decrement never goes below it.
                        while (state.value.waitSeconds > 0) {
                            delay(1000)
                            mutable.update { it.copy(waitSeconds = (it.waitSeconds - 1).coerceAtLeast(0)) }
                        }
                    }
                } else if (j.has("conversation_id")) mutable.update { it.copy(form = "", conversation = j.getInt("conversation_id")) }
                else {
                    mutable.update {
                        it.copy(
                            form = "",
                            text = "",
                            hold = "",
                            notice = true,
                        )
                    }
                    // A finished action reloads the order named in the reply.
                    detail(j.getString("id"), j.getString("kind"))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures after a reset are ignored.
                if (version != epoch) return@launch
                // on a 4xx response the saved request is discarded
                if (e is ApiException && e.status in 400..499) {
                    withContext(Dispatchers.IO) { mutex.withLock { storage.clear() } }
                    pending = null
                }
                // Once the request is dropped the hold token goes too, so the next submit starts a
                // new prepare.
                mutable.update {
                    it.copy(
                        busy = false,
                        pending = pending != null,
                        hold = if (pending == null) "" else it.hold,
                        error = error(e),
                    )
                }
            }
        }
    }

    /**
     * The filter values select() accepts.
     */
    companion object { val filters = listOf("active", "all", "dispute", "completed", "cancelled") }
}
