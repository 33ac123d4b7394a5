package ee.renteren.nativeapp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

private class OrderSession {
    val mutable = MutableStateFlow(OrderState())
    fun send(kind: String, id: String, text: String, conversationId: Int?) {
        val user = state.value.actor ?: return
        val p = pending?.let {
            restoreScopeKind = kind
            restoreScopeId = id
            // A different pending request blocks this one: the call returns without sending until
            // the pending id, kind, conversation and trimmed text all match.
            if (it.get("id") != id || it.get("kind") != kind) return
            if ((if (it.has("conversation_id")) it.getInt("conversation_id") else null) != conversationId) return
            if (it.optString("text").trim() != text.trim()) return
            // A retry reuses the saved key instead of generating a new one.
            creation = it.optString("key")
            // Copies the pending object so the payload sent is separate from `pending`.
            JSONObject(it.toString())
        } ?: run {
            restoreScopeKind = kind
            restoreScopeId = id
            val payload = JSONObject().put("id", id).put("kind", kind)
            if (conversationId == null) payload.put("subject_type", if (kind == "purchase_order") "purchase_order" else "user") else payload.put("conversation_id", conversationId)
            payload.put("text", text).put("subject_id", user).put("key", newCreationKey())
            pending = payload
            payload
        }
        // The epoch is captured once. It is checked again after each suspension so a session
        // change drops the result.
        val version = epoch
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The payload is stored before any request, under the mutex that also guards
                    // clearing.
                    mutex.withLock { storage.save(JSONObject().put("actor", user).put("payload", p).toString()) }
                }
                // stop if the session changed meanwhile
                if (version != epoch) return@launch
                val j = request(p, emptyMap())
                if (version != epoch) return@launch
                val previous = state.value.detail
                val detail = when {
                    !j.optBoolean("outcome_prepare") -> previous
                    previous?.id == p.getString("id") && previous.kind == p.getString("kind") -> previous
                    else -> OrderDetail(request(null, mapOf("mode" to "detail", "id" to p.getString("id"), "kind" to p.getString("kind"))))
                }
                if (version != epoch) return@launch
                withContext(Dispatchers.IO) { mutex.withLock { storage.clear() } }
                pending = null
                mutable.update { it.copy(orderSending = false, orderHasPending = false) }
                if (j.optBoolean("outcome_prepare")) {
                    mutable.update {
                        it.copy(
                            orderPendingDetail = detail,
                            orderPendingAction = "cancel",
                            orderPendingText = p.optString("text"),
                            hold = j.getString("hold_token"),
                            waitSeconds = (j.optInt("wait_ms", 3000) + 999) / 1000,
                        )
                    }
                    // Cancelling the old countdown keeps two timers from decrementing the same
                    // counter.
                    timer?.cancel()
                    // count the wait down once per second
                    timer = scope.launch {
                        while (state.value.waitSeconds > 0) {
                            delay(1000)
                            mutable.update { it.copy(waitSeconds = (it.waitSeconds - 1).coerceAtLeast(0)) }
                        }
                    }
                } else if (j.has("conversation_id")) mutable.update { it.copy(orderPendingAction = "", selectedConversation = j.getInt("conversation_id")) }
                else {
                    mutable.update {
                        it.copy(
                            orderPendingAction = "",
                            orderPendingText = "",
                            hold = "",
                            createConversationTitle = true,
                        )
                    }
                    detail(j.getString("id"), j.getString("kind"))
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is never reported as an order error.
                throw e
            } catch (e: Exception) {
                // Errors from a stale session are ignored.
                if (version != epoch) return@launch
                // on a 4xx response the saved request is discarded
                if (e is ApiException && e.status in 400..499) {
                    withContext(Dispatchers.IO) { mutex.withLock { storage.clear() } }
                    pending = null
                }
                mutable.update {
                    it.copy(
                        orderSending = false,
                        orderHasPending = pending != null,
                        hold = if (pending == null) "" else it.hold,
                        orderError = error(e),
                    )
                }
            }
        }
    }
}
