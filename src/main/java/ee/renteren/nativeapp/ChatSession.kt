/*
 * Runs one chat screen's state as a single ChatState flow that the UI observes through state. Each
 * action checks the busy flags in the current state and sets its own flag. It then launches a
 * coroutine in the given scope that calls request or upload. On return, the result is applied only
 * if generation (and, for refreshes, refreshSequence) still equals the value captured at launch.
 * invalidate bumps those counters and cancels running jobs whenever the open context changes.
 * rememberDraft and restoreDraft carry each conversation's draft, assets and send key across those
 * switches, and thread refreshes are handed to ChatSessionRefresh with this session and the
 * captured counters.
 */
package ee.renteren.nativeapp

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * request is given the endpoint name, a JSON body or null (as open(id) passes), and a string map;
 * upload is given the conversation id and raw bytes and returns the asset to attach to the next
 * send.
 */
class ChatSession(
    private val scope: CoroutineScope,
    internal val request: suspend (String, JSONObject?, Map<String, String>) -> JSONObject,
    private val upload: suspend (Int, ByteArray) -> ChatAsset,
    val image: suspend (String) -> ByteArray,
) {
    /**
     * Internal, like request, refreshSequence, generation and refreshing, so other code in this
     * module can read and write session state directly.
     */
    internal val mutable = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = mutable.asStateFlow()
    /**
     * Both jobs are kept only so invalidate can cancel them; manage also joins readJob before
     * acting.
     */
    private var refreshJob: Job? = null
    private var readJob: Job? = null
    /**
     * readBusy stops overlapping read receipts; readThrough is the highest message id confirmed in
     * this generation and returns to 0 on invalidate, so a reopened thread is acknowledged again.
     */
    private var readBusy = false
    private var readThrough = 0L
    /**
     * Incremented by every refresh, by manage and by invalidate, so an older refresh that finishes
     * late neither writes its result nor clears refreshing.
     */
    internal var refreshSequence = 0
    // Bumped whenever the open context changes so results of stale coroutines are dropped.
    internal var generation = 0
    // Kept while the outgoing payload is unchanged so a retried send reuses the same request id.
    private var sendKey: String? = null
    /**
     * The key and signature are stored with the text, so coming back to a conversation with an
     * unchanged payload retries with the same request id.
     */
    private data class Draft(val text: String, val assets: List<ChatAsset>, val key: String?, val signature: String?)
    private val drafts = mutableMapOf<Int, Draft>()
    private var sendSignature: String? = null
    /**
     * Set while any refresh runs; only the newest refresh clears it in its finally block, or
     * invalidate and manage clear it directly.
     */
    internal var refreshing = false

    /**
     * Does nothing without an open thread; an empty draft with no assets removes the entry, so no
     * stale key survives for that conversation.
     */
    private fun rememberDraft() {
        val id = state.value.thread?.conversation?.id ?: return
        val current = state.value
        if (current.draft.isEmpty() && current.assets.isEmpty()) {
            drafts.remove(id)
        } else {
            drafts[id] = Draft(current.draft, current.assets, sendKey, sendSignature)
        }
    }

    /**
     * Returns the new state instead of setting it, so callers assign it only after their
     * generation check; with no saved draft the text and assets are empty and the key is null.
     */
    private fun restoreDraft(thread: ChatThread): ChatState {
        val draft = drafts[thread.conversation.id]
        sendKey = draft?.key
        sendSignature = draft?.signature
        return state.value.copy(
            thread = thread,
            loading = false,
            draft = draft?.text.orEmpty(),
            assets = draft?.assets.orEmpty(),
        )
    }

    /**
     * Called before the open context changes; after it, every coroutine launched earlier fails its
     * generation check and drops its result.
     */
    private fun invalidate() {
        generation += 1
        refreshSequence += 1
        refreshJob?.cancel()
        readJob?.cancel()
        refreshing = false
        readBusy = false
        readThrough = 0L
        sendKey = null
        sendSignature = null
    }

    /**
     * Unlike close, this also forgets all saved drafts.
     */
    fun reset() {
        invalidate()
        drafts.clear()
        mutable.value = ChatState()
    }

    /**
     * rememberDraft must run before invalidate, because invalidate clears sendKey and
     * sendSignature, which the saved Draft needs to keep.
     */
    fun close() {
        val old = state.value
        rememberDraft()
        invalidate()
        // Only the query and filter survive; the inbox is reloaded from page 1 by the refresh that
        // follows.
        mutable.value = ChatState(query = old.query, filter = old.filter)
        refresh()
    }

    /**
     * Ignored for queries over 100 characters, for filters other than all, unread and archive, and
     * while an action is being managed.
     */
    fun search(query: String, filter: String = state.value.filter) {
        if (query.length > 100 || filter !in setOf("all", "unread", "archive") || state.value.managing) return
        invalidate()
        mutable.value = ChatState(query = query, filter = filter)
        refresh()
    }

    fun manage(action: String, enabled: Boolean) {
        val current = state.value
        val conversation = current.thread?.conversation ?: return
        // Blocking an official support conversation is refused here, before any request.
        if (current.managing || current.sending || current.uploading || current.deciding || (conversation.officialSupport && action == "block")) return
        val g = generation
        // The pending refresh is cancelled without bumping generation, so the thread stays open;
        // the bumped sequence makes that refresh's finally skip, which is why refreshing is
        // cleared here.
        refreshSequence += 1
        refreshJob?.cancel()
        refreshing = false
        mutable.update { state -> state.copy(loading = false, error = null, managing = true, notice = null) }
        scope.launch {
            try {
                // Waits for any read receipt in flight so it reaches the server before the action.
                readJob?.join()
                if (g != generation) return@launch
                request("chat", JSONObject().put("action", action).put("conversation_id", conversation.id).put("enabled", enabled), emptyMap())
                if (g != generation) return@launch
                mutable.update { it.copy(managing = false) }
                // Marking unread or archiving leaves the thread and returns to the inbox; other
                // actions reload the open thread.
                if (action == "unread" || action == "archive") close() else refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                mutable.update { it.copy(error = code(error), managing = false) }
            }
        }
    }

    fun report(message: Long, reason: String, note: String) {
        val current = state.value
        val thread = current.thread ?: return
        // Only messages in the loaded thread that are marked reportable can be reported, and only
        // when the thread allows reporting.
        if (current.managing || !thread.canReport || thread.messages.none { it.id == message && it.reportable }) return
        val g = generation
        mutable.update { it.copy(error = null, managing = true, notice = null) }
        scope.launch {
            try {
                request(
                    "chat",
                    JSONObject().put("action", "report").put("conversation_id", thread.conversation.id).put("message_id", message).put("reason", reason).put("note", note),
                    emptyMap(),
                )
                if (g != generation) return@launch
                mutable.update { it.copy(managing = false, notice = "reported") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                mutable.update { it.copy(error = code(error), managing = false) }
            }
        }
    }

    /**
     * Input over 2000 characters is ignored whole, not truncated.
     */
    fun draft(value: String) {
        if (value.length > 2000) return
        mutable.update { it.copy(draft = value, error = null) }
    }

    fun removeAsset(id: String) {
        // Assets stay fixed while sending because the payload has already been built from them.
        if (state.value.sending) return
        mutable.update { it.copy(assets = it.assets.filterNot { asset -> asset.id == id }) }
    }

    fun clearError() { mutable.update { it.copy(error = null) } }

    /**
     * Any exception that is not an ApiException becomes network_error.
     */
    internal fun code(error: Exception): String = if (error is ApiException) error.code else "network_error"

    fun openSupport() {
        rememberDraft()
        invalidate()
        val g = generation
        // The inbox is not carried over, unlike open(id).
        mutable.value = ChatState(loading = true)
        scope.launch {
            try {
                val data = request("chat", JSONObject().put("action", "support"), emptyMap())
                if (g != generation) return@launch
                mutable.value = restoreDraft(ChatThread.parse(data))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                mutable.update { it.copy(loading = false, error = code(error)) }
            }
        }
    }

    fun openListing(id: Int) {
        // Ignored while something is loading, so repeated taps start no parallel opens.
        if (state.value.loading) return
        rememberDraft()
        invalidate()
        val g = generation
        mutable.value = ChatState(loading = true)
        scope.launch {
            try {
                val data = request("chat", JSONObject().put("action", "open").put("listing_id", id), emptyMap())
                if (g != generation) return@launch
                mutable.value = restoreDraft(ChatThread.parse(data))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                mutable.update { it.copy(loading = false, error = code(error)) }
            }
        }
    }

    fun open(id: Int) {
        rememberDraft()
        invalidate()
        val g = generation
        val old = state.value
        // Positional arguments keep inbox, page and hasMore, so the list is still there when the
        // thread is closed.
        mutable.value = ChatState(old.inbox, old.page, old.hasMore, loading = true, query = old.query, filter = old.filter)
        scope.launch {
            try {
                val data = request("chat", null, mapOf("id" to "$id"))
                if (g != generation) return@launch
                mutable.value = restoreDraft(ChatThread.parse(data))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                mutable.update { it.copy(loading = false, error = code(error)) }
            }
        }
    }

    fun refresh(older: Boolean = false, quiet: Boolean = false) {
        // Returns while any other load, decision or refresh is running; the caller is not told.
        if (state.value.loading || state.value.deciding || state.value.managing || refreshing) return
        // A quiet inbox refresh always asks for page 1 and would replace an inbox already grown
        // past it, so it is skipped.
        if (quiet && state.value.thread == null && state.value.page > 1) return
        refreshing = true
        val sequence = ++refreshSequence
        val g = generation
        val query = state.value.query
        val filter = state.value.filter
        val open = state.value.thread
        // Loading older moves one page on; from page 2 an older load asks for page 3.
        val page = if (older) state.value.page + 1 else 1
        if (!quiet) mutable.update { state -> state.copy(loading = true, error = null) }
        refreshJob = scope.launch {
            try {
                if (open != null) {
                    // A thread refresh replaces only the thread, so the draft and assets being
                    // edited are kept; ChatSessionRefresh keeps the earlier pages already loaded,
                    // and an older load asks for the page below the lowest loaded id.
                    ChatSessionRefresh(open, this@ChatSession, page, query, filter, g, sequence, older, quiet).refresh()
                    return@launch
                }
                val data = request("chat", JSONObject().put("action", "refresh").put("q", query).put("filter", filter).put("page", page), emptyMap())
                // A result is dropped if either a newer refresh started or the context changed.
                if (sequence != refreshSequence || g != generation) return@launch
                val items = data.optJSONArray("inbox") ?: JSONArray()
                val conversations = List(items.length()) { index -> ChatConversation.parse(items.getJSONObject(index)) }
                val more = data.optBoolean("has_more", false)
                mutable.update { current ->
                    val inbox = if (older) {
                        // Appends only new ids: inbox 1,2 plus page 2,3 gives 1,2,3.
                        current.inbox + conversations.filter { value -> current.inbox.none { it.id == value.id } }
                    } else {
                        conversations
                    }
                    current.copy(loading = false, error = null, inbox = inbox, page = page, hasMore = more)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (sequence != refreshSequence || g != generation) return@launch
                // A quiet refresh clears loading but shows no error.
                val failure = if (page > 1) "more_failed" else "refresh_failed"
                mutable.update { it.copy(loading = false, error = if (quiet) null else failure) }
            } finally {
                if (sequence == refreshSequence && g == generation) refreshing = false
            }
        }
    }

    fun acknowledge() {
        val thread = state.value.thread ?: return
        // Acknowledges up to the highest loaded message id; with readThrough at 40 and a highest
        // id of 40 no request is sent.
        val through = thread.messages.maxOfOrNull { it.id } ?: return
        if (state.value.managing || readBusy || through <= readThrough) return
        val g = generation
        readBusy = true
        readJob = scope.launch {
            try {
                request("chat", JSONObject().put("action", "read").put("conversation_id", thread.conversation.id).put("through", through), emptyMap())
                // Advanced only on success, so a failed receipt is sent again later.
                if (g == generation) readThrough = through
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed read receipt is retried on the next acknowledge.
            } finally {
                if (g == generation) readBusy = false
            }
        }
    }

    fun send() {
        val current = state.value
        val thread = current.thread ?: return
        // && binds tighter than ||, so the last clause blocks a send only when the text is blank
        // and there are no assets.
        if (current.managing || current.sending || current.uploading || !thread.conversation.canSend || current.draft.isBlank() && current.assets.isEmpty()) return
        val data = JSONObject().put("text", current.draft.trim()).put("assets", JSONArray(current.assets.map { it.id }))
        // The signature is the exact JSON of trimmed text and asset ids. A retry of an unchanged
        // payload, for example after network_error, reuses the key; any edit makes a new one.
        val signature = data.toString()
        if (signature != sendSignature) {
            sendKey = UUID.randomUUID().toString()
            sendSignature = signature
        }
        val g = generation
        val key = sendKey
        mutable.update { it.copy(sending = true, error = null) }
        scope.launch {
            try {
                // The body is rebuilt from the signature, so what is sent matches the payload the
                // key was made for, even if the field changed meanwhile.
                request("chat", JSONObject(signature).put("action", "send").put("request_id", key).put("conversation_id", thread.conversation.id), emptyMap())
                if (g != generation) return@launch
                // The sent draft is forgotten along with its key, so the next message gets a new
                // request id. Text typed after the sent draft while sending stays in the field.
                drafts.remove(thread.conversation.id)
                sendKey = null
                sendSignature = null
                // Sending hi while the field became hi there leaves " there"; if the field no
                // longer starts with the sent text, nothing is removed.
                mutable.update { it.copy(sending = false, draft = it.draft.removePrefix(current.draft), assets = emptyList()) }
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                mutable.update { it.copy(sending = false, error = code(error)) }
            }
        }
    }

    fun photo(bytes: ByteArray) {
        val thread = state.value.thread ?: return
        // At most 8 assets per message, and one upload at a time.
        if (state.value.uploading || state.value.sending || state.value.assets.size >= 8) return
        val g = generation
        mutable.update { it.copy(uploading = true, error = null) }
        scope.launch {
            try {
                // The asset belongs to the conversation open when the upload started.
                val asset = upload(thread.conversation.id, bytes)
                if (g != generation) return@launch
                mutable.update { it.copy(uploading = false, assets = it.assets + asset) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                mutable.update { it.copy(uploading = false, error = code(error)) }
            }
        }
    }

    fun decide(agreement: DealAgreement, action: String, buyerPercent: Int = 100, deliveryPayer: String = "buyer") {
        // Only actions the agreement currently offers are sent; buyerPercent and deliveryPayer are
        // always included, with defaults 100 and buyer.
        if (state.value.deciding || action !in agreement.availableActions()) return
        val g = generation
        mutable.update { it.copy(deciding = true, error = null) }
        scope.launch {
            try {
                request(
                    "chat",
                    JSONObject().put("action", "deal").put("agreement_id", agreement.id).put("decision", action)
                        .put("buyer_percent", buyerPercent).put("delivery_payer", deliveryPayer),
                    emptyMap(),
                )
                if (g != generation) return@launch
                mutable.update { it.copy(deciding = false) }
                // Reloads the thread so the agreement shows its new status.
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (g != generation) return@launch
                mutable.update { it.copy(deciding = false, error = code(error)) }
            }
        }
    }
}
