/*
 * Coordinates a review screen. It reads review lists, eligibility candidates and single reviews
 * with their replies through the injected request function, and it sends create, reply, report and
 * delete writes. All screen data lives in one ReviewState flow that every method copies forward.
 * Two counters guard async work: generation is bumped by each call that changes reads, so stale
 * read results are dropped, while epoch changes only on reset, so a write outlives later reads but
 * not a reset. A write is saved to SessionStore with the actor id before sending and cleared on
 * success or a 4xx failure, so open can restore it for retry by the same actor.
 */
package ee.renteren.nativeapp

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Owns review reads, replies, reports and the restored retry of a pending write. */
class ReviewSession(
    private val scope: CoroutineScope,
    private val request: suspend (JSONObject?, Map<String, String>) -> JSONObject,
    private val storage: SessionStore,
    private val actor: () -> Int,
) {
    companion object {
        /**
         * The only report reasons that reason() accepts and submit() sends; any other value leaves
         * the report form blocked with reason_required.
         */
        val reasons = listOf("spam", "abuse", "false_information", "personal_data", "other")
    }

    /**
     * Bumped only by reset; write and restore coroutines compare it after each suspension so
     * nothing from a previous session lands in fresh state.
     */
    private var epoch = 0
    /**
     * Bumped by every call that starts, replaces or abandons a read; a read coroutine applies its
     * result only if the value it captured still matches.
     */
    private var generation = 0
    /**
     * Peer and listing ids set by open; they are sent only with the eligible query.
     */
    private var listing = 0
    private var peer = 0
    private val mutable = MutableStateFlow(ReviewState())
    val state: StateFlow<ReviewState> = mutable.asStateFlow()
    /**
     * Serializes load, save and clear so a clear from reset or from a finished write cannot
     * interleave with a save in progress.
     */
    private val storageMutex = Mutex()
    /**
     * The write awaiting a server answer; it keeps its request_id, so a retry resends the exact
     * same body.
     */
    private var pending: JSONObject? = null
    private var readJob: Job? = null
    private var writeJob: Job? = null

    /**
     * Maps a failure to the state's error code: the server's code for ApiException, otherwise the
     * generic temporarily_unavailable.
     */
    private fun error(exception: Exception) =
        if (exception is ApiException) exception.code else "temporarily_unavailable"

    /**
     * Giving a peer or listing opens the eligible filter, otherwise received; the list or the
     * given review loads only after the saved write has been read back.
     */
    fun open(peerId: Int = 0, listingId: Int = 0, reviewId: Int = 0) {
        if (state.value.busy) return
        readJob?.cancel()
        generation += 1
        val opening = generation
        peer = peerId
        listing = listingId
        mutable.update { it.copy(
            active = true, filter = if (peerId > 0 || listingId > 0) "eligible" else "received",
            detail = null, form = "", error = null, notice = null,
        ) }
        val version = epoch
        scope.launch {
            val saved = withContext(Dispatchers.IO) {
                storageMutex.withLock { storage.load() }
            }
            // A close, reset or newer open during the storage read makes this open stale, so it
            // stops before touching state.
            if (version != epoch || opening != generation) return@launch
            saved?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()?.let { record ->
                    if (record.optInt("actor") == actor() && actor() > 0) {
                        pending = record.optJSONObject("payload")
                    }
                }
            }
            mutable.update { it.copy(pending = pending != null) }
            // A reviewId above 0 opens that review directly, e.g. open(reviewId = 7) calls
            // detail(7) instead of loading a list.
            if (reviewId > 0) detail(reviewId) else load()
        }
    }

    /**
     * Blocked while a write is in flight; the generation bump makes any running read or unfinished
     * open discard its result.
     */
    fun close() {
        if (state.value.busy) return
        readJob?.cancel()
        generation += 1
        mutable.update { it.copy(
            active = false, detail = null, form = "", draft = "",
        ) }
    }

    /**
     * Drops everything, including an unsent write: the epoch bump makes any running write or
     * restore quit after its next suspension, and the saved record is cleared.
     */
    fun reset() {
        epoch += 1
        generation += 1
        readJob?.cancel()
        writeJob?.cancel()
        pending = null
        mutable.value = ReviewState()
        scope.launch {
            withContext(Dispatchers.IO) { storageMutex.withLock { storage.clear() } }
        }
    }

    /**
     * Cancels the current read and, only while the screen is active, reloads the list from page 1.
     */
    fun languageChanged() {
        generation += 1
        readJob?.cancel()
        if (state.value.active) load()
    }

    fun filter(value: String) {
        // Switching filter resets the rating to 0 and leaves any open detail or form before
        // reloading page 1.
        if (state.value.busy || value !in setOf("received", "sent", "eligible")) return
        mutable.update { it.copy(
            filter = value, rating = 0, detail = null, form = "", error = null,
        ) }
        load()
    }

    fun rating(value: Int) {
        // Accepts 0 through 5 and reloads from page 1 with the current filter.
        if (state.value.busy || value !in 0..5) return
        mutable.update { it.copy(rating = value) }
        load()
    }

    fun load(append: Boolean = false) {
        // && binds tighter than ||, so this returns while a write is busy, or when appending with
        // no further page or with a read already running.
        if (state.value.busy || append && (!state.value.more || state.value.loading)) return
        readJob?.cancel()
        generation += 1
        val version = generation
        // Filter and rating are captured before the update, so the query reflects the state at the
        // call; e.g. with page 2 shown, load(true) asks for page 3, while a fresh load clears
        // items and candidates and asks for page 1.
        val old = state.value
        val page = if (append) old.page + 1 else 1
        mutable.update { it.copy(
            loading = true, error = null,
            items = if (append) it.items else emptyList(),
            candidates = if (append) it.candidates else emptyList(),
        ) }
        readJob = scope.launch {
            try {
                val query = mutableMapOf(
                    "mode" to if (old.filter == "eligible") "eligible" else "list",
                    "filter" to old.filter, "rating" to old.rating.toString(),
                    "page" to page.toString(),
                )
                if (old.filter == "eligible") {
                    query["peer_id"] = peer.toString(); query["listing_id"] = listing.toString()
                }
                val payload = request(null, query)
                // A newer read has started, so this payload belongs to an old query and is
                // dropped; the newer read owns the loading flag.
                if (version != generation) return@launch
                // Each response fills only one list: entries for received or sent, candidates for
                // eligible, and the other list stays empty.
                val incoming = if (old.filter != "eligible") {
                    payload.objects("items").map(ReviewEntry::parse)
                } else emptyList()
                val eligible = if (old.filter == "eligible") {
                    payload.objects("items").map(ReviewCandidate::parse)
                } else emptyList()
                mutable.update {
                    val merged = if (append) it.items + incoming else incoming
                    // Appended pages are deduplicated by id or key, so a row that shifted between
                    // pages is shown once.
                    val eligibleItems = (
                        if (append) it.candidates + eligible else eligible
                        ).distinctBy(ReviewCandidate::key)
                    // A missing average, total or histogram keeps the previous value; the
                    // histogram is rebuilt as star 1..5 to count, with a missing star counting 0.
                    it.copy(
                        loading = false,
                        items = merged.distinctBy(ReviewEntry::id),
                        candidates = eligibleItems,
                        page = page, more = payload.optBoolean("has_more"),
                        average = payload.optDouble("average", it.average),
                        total = payload.optInt("total", it.total),
                        histogram = payload.optJSONObject("histogram")?.let { values ->
                            (1..5).associateWith { star ->
                                values.optInt(star.toString())
                            }
                        } ?: it.histogram,
                        canCreate = payload.optBoolean("can_create"),
                    )
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so a replaced read ends silently instead of showing an
                // error.
                throw exception
            } catch (exception: Exception) {
                if (version != generation) return@launch
                mutable.update { it.copy(loading = false, error = error(exception)) }
            }
        }
    }

    /**
     * Ids below 1 are ignored; append fetches the next reply page of the same review and is
     * refused while loading or when no more replies exist.
     */
    fun detail(id: Int, append: Boolean = false) {
        if (state.value.busy || id < 1 || append &&
            (state.value.loading || !state.value.replyMore)
        ) return
        readJob?.cancel()
        generation += 1
        val version = generation
        val page = if (append) state.value.replyPage + 1 else 1
        mutable.update { it.copy(
            loading = true, error = null, form = "",
        ) }
        readJob = scope.launch {
            try {
                val payload = request(null, mapOf(
                    "mode" to "detail", "id" to id.toString(), "page" to page.toString(),
                ))
                if (version != generation) return@launch
                val incoming = payload.objects("replies").map(ReviewEntry::parse)
                mutable.update {
                    // A response without a review object throws inside the update, so the state is
                    // left as it was and the catch reports temporarily_unavailable.
                    val entry = ReviewEntry.parse(payload.getJSONObject("review"))
                    val replies = if (append) it.replies + incoming else incoming
                    it.copy(
                        loading = false, detail = entry,
                        replies = replies.distinctBy(ReviewEntry::id),
                        replyPage = page, replyMore = payload.optBoolean("has_more"),
                    )
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (version != generation) return@launch
                mutable.update { it.copy(loading = false, error = error(exception)) }
            }
        }
    }

    /**
     * Steps back one level: an open form is discarded first, then the detail view returns to a
     * reloaded list, and only from the list does the screen close.
     */
    fun back() {
        if (state.value.busy) return
        if (state.value.form.isNotEmpty()) {
            mutable.update { it.copy(
                form = "", target = null, candidate = null, draft = "", error = null,
            ) }
        } else if (state.value.detail != null) {
            mutable.update { it.copy(detail = null, replies = emptyList()) }
            load()
        } else close()
    }

    fun compose(candidate: ReviewCandidate) {
        // Checks only the pending write and the server's can_create flag from the last list load.
        if (state.value.pending || !state.value.canCreate) return
        mutable.update { it.copy(
            form = "create", candidate = candidate, target = null,
            draft = "", stars = 0, error = null, notice = null,
        ) }
    }

    /**
     * Only actions the row itself allows open a form; unknown action names fall through to false.
     */
    fun form(action: String, row: ReviewEntry) {
        if (state.value.busy || state.value.pending || state.value.loading) return
        val allowed = when (action) {
            "reply" -> row.canReply
            "report" -> row.canReport
            "delete" -> row.canDelete
            else -> false
        }
        if (!allowed) return
        mutable.update { it.copy(
            form = action, target = row, candidate = null, draft = "",
            reason = "", error = null, notice = null,
        ) }
    }

    fun draft(value: String) {
        if (state.value.busy || state.value.pending) return
        // Reports are capped at 1,500 characters and other drafts at 4,000; typing non-blank text
        // clears only the text_required error.
        mutable.update { it.copy(
            draft = value.take(if (it.form == "report") 1_500 else 4_000),
            error = if (
                it.error == "text_required" && value.isNotBlank()
            ) null else it.error
        ) }
    }

    fun stars(value: Int) {
        if (value !in 1..5 || state.value.busy || state.value.pending) return
        mutable.update { it.copy(
            stars = value, error = if (
                it.error == "rating_required"
            ) null else it.error
        ) }
    }

    fun reason(value: String) {
        if (value !in reasons || state.value.busy || state.value.pending) return
        mutable.update { it.copy(
            reason = value, error = if (
                it.error == "reason_required"
            ) null else it.error
        ) }
    }

    fun submit() {
        val current = state.value
        if (current.busy || current.pending) return
        // Checks run in the order text, stars, reason, so only the first missing field is
        // reported; delete needs no text.
        if (current.form != "delete" && current.draft.trim().isEmpty()) {
            mutable.update { it.copy(error = "text_required") }
            return
        }
        if (current.form == "create" && current.stars !in 1..5) {
            mutable.update { it.copy(error = "rating_required") }
            return
        }
        if (current.form == "report" && current.reason !in reasons) {
            mutable.update { it.copy(error = "reason_required") }
            return
        }
        // A fresh request_id is made per submit; retries reuse this payload and therefore the same
        // id.
        val payload = JSONObject()
            .put("action", current.form)
            .put("request_id", UUID.randomUUID().toString())
        if (current.form == "create") {
            // Without a chosen candidate or target the submit does nothing.
            val row = current.candidate ?: return
            payload.put("listing_id", row.listingId).put("peer_id", row.peerId)
                .put("order_id", row.order).put("rating", current.stars)
        } else {
            val row = current.target ?: return
            // Reply, report and delete address the row by id and send its revision as well.
            payload.put("id", row.id).put("revision", row.revision)
        }
        if (current.form != "delete") payload.put("text", current.draft.trim())
        if (current.form == "report") payload.put("reason", current.reason)
        // Stored before sending so that a failure leaves the payload ready for retry.
        pending = payload
        sendPending()
    }

    fun retry() {
        // Resends the stored payload unchanged; nothing happens while a write is running or when
        // none is pending.
        if (state.value.busy || pending == null) return
        sendPending()
    }

    private fun sendPending() {
        val payload = pending ?: return
        val version = epoch
        val user = actor()
        // With no signed-in actor (id below 1) the write is neither saved nor sent and stays
        // pending in memory only.
        if (user < 1) return
        // A write supersedes any read: the running read is cancelled and its generation
        // invalidated, and busy blocks new reads until the write ends.
        readJob?.cancel()
        generation += 1
        mutable.update { it.copy(
            loading = false, busy = true, pending = true, error = null,
        ) }
        writeJob = scope.launch {
            try {
                // Saving first means that a restart during the request can still restore and retry
                // this write for the same actor.
                withContext(Dispatchers.IO) {
                    storageMutex.withLock {
                        storage.save(JSONObject()
                            .put("actor", user).put("payload", payload).toString())
                    }
                }
                if (version != epoch) return@launch
                val response = request(payload, emptyMap())
                // A reset while waiting makes the response irrelevant; the epoch check keeps it
                // from clearing the storage or state of the new session.
                if (version != epoch) return@launch
                withContext(Dispatchers.IO) {
                    storageMutex.withLock { storage.clear() }
                }
                pending = null
                mutable.update { it.copy(
                    form = "", target = null, candidate = null, draft = "",
                    busy = false, pending = false,
                    notice = response.optString("outcome"),
                ) }
                // A root_id above 0 shows that review's thread, e.g. root_id 12 calls detail(12);
                // otherwise the list reloads from page 1.
                val rootId = response.optInt("root_id")
                if (rootId > 0) detail(rootId) else {
                    mutable.update { it.copy(detail = null) }
                    load()
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (version != epoch) return@launch
                // A client error means the request can never succeed, so the saved retry is dropped.
                val definite = exception is ApiException && exception.status in 400..499
                // Failures that are not ApiException, or have a status outside 400..499, keep both
                // the saved record and the in-memory payload, so retry() or a later open can
                // resend it.
                if (definite) {
                    withContext(Dispatchers.IO) {
                        storageMutex.withLock { storage.clear() }
                    }
                    pending = null
                }
                // pending mirrors whether the payload survived, so retry stays possible only while
                // one remains.
                mutable.update { it.copy(
                    busy = false, pending = pending != null, error = error(exception),
                ) }
            }
        }
    }
}
