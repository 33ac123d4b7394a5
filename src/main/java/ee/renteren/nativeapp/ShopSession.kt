/*
 * Drives a shop management screen. It loads sections through the injected request function, holds
 * an editable JSON draft, submits actions and uploads photos, and publishes all of it as one
 * ShopState flow. Each network call runs through launch, which lets only one job run at a time
 * using the busy flag and turns failures into error codes. The epoch counter, raised by
 * languageChanged and reset, makes results of older coroutines get dropped. Dirty drafts are saved
 * to the SessionStore with the current actor, so open can restore them only for that same actor.
 */
package ee.renteren.nativeapp

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class ShopSession(
    private val scope: CoroutineScope,
    private val request: suspend (JSONObject?, Map<String, String>) -> JSONObject,
    private val upload: suspend (Int, String, String, String, ByteArray) -> JSONObject,
    private val storage: SessionStore,
    private val actor: () -> Int,
    val image: suspend (Int, String) -> ByteArray = { _, _ ->
        throw UnsupportedOperationException()
    },
) {
    /** Incremented to invalidate the responses of earlier requests. */
    internal var epoch = 0
    // The most recently launched coroutine, kept so that languageChanged and reset can cancel it.
    private var job: Job? = null
    // JSON text of the last submitted action; it is cleared on success, edit, load or discard, and
    // retryAction resubmits it.
    private var lastAction: String? = null
    // Kept until an upload succeeds, so retryAction resends the same shop, revision, key and
    // bytes.
    private var pendingPhoto: Photo? = null
    private data class Photo(
        val shop: Int,
        val kind: String,
        val revision: String,
        val key: String,
        val bytes: ByteArray,
    )

    internal val mutable = MutableStateFlow(ShopState())
    val state: StateFlow<ShopState> = mutable.asStateFlow()

    // Returns silently while busy, so a second call never queues. It captures the epoch so a stale
    // coroutine cannot write error or busy.
    private fun launch(block: suspend () -> Unit) {
        if (state.value.busy) return
        val generation = epoch
        mutable.update { it.copy(busy = true, error = null, saved = false) }
        job = scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation and the stale-epoch throws in read, submit and
                // sendPhoto never show up as errors.
                throw cancelled
            } catch (error: Exception) {
                if (generation == epoch) {
                    // ApiException supplies its own code; any other exception is reported as
                    // "network".
                    mutable.update { it.copy(error = if (error is ApiException) error.code else "network") }
                }
            } finally {
                // Stale coroutines skip this step, which is why languageChanged and reset clear
                // busy themselves.
                if (generation == epoch) mutable.update { it.copy(busy = false) }
            }
        }
    }

    /** Cancels the running request and stores the current draft. */
    fun languageChanged() {
        // Raised before cancelling, so a block that resumes anyway fails its epoch check and
        // discards its result.
        epoch++
        job?.cancel()
        mutable.update { it.copy(busy = false) }
        persist()
    }

    /** Clears all in-memory workflow state and the stored draft. */
    fun reset() {
        epoch++
        job?.cancel()
        lastAction = null
        pendingPhoto = null
        mutable.value = ShopState()
        storage.clear()
    }

    /** Stores the draft and hides the shop screen unless a request is running. */
    fun close() {
        if (state.value.busy) return
        persist()
        mutable.update { it.copy(active = false) }
    }

    fun open(destination: String = "overview") {
        // Maps outside names onto section names; for example "statistics" becomes "analytics", and
        // any unknown value becomes "overview".
        val target = when (destination) {
            "statistics" -> "analytics"
            "automation" -> "replies"
            "team", "promotions" -> destination
            "tariffs" -> "plans"
            else -> "overview"
        }
        mutable.update { it.copy(active = true, destination = target) }
        // An unsaved draft already in memory wins over both the stored draft and a reload.
        if (state.value.dirty) return
        val saved = runCatching { storage.load()?.let(::JSONObject) }.getOrNull()
        // The stored draft is restored only for the same actor and only when it is non-blank. If
        // the stored actor is 7 and actor() returns 8, the index is loaded instead.
        if (saved != null && saved.optInt("actor") == actor() && saved.optString("draft").isNotBlank()) {
            mutable.value = ShopState(active = true, shopId = saved.optInt("shop"), section = saved.optString("section"), data = saved.optString("data", "{}"),
                draft = saved.getString("draft"), dirty = true)
            return
        }
        load(0, "index")
    }

    /** Loads the chosen shop; plans, and team for non-owners, open the overview instead. */
    fun openSelected(id: Int, role: String) {
        val target = state.value.destination
        // For example, a destination of "team" with the role "editor" loads "overview", while
        // "owner" loads "team".
        load(id, if (target == "plans" || (target == "team" && role != "owner")) "overview" else target)
    }

    fun load(id: Int = state.value.shopId, section: String = state.value.section, query: Map<String, String> = emptyMap()) {
        // Refused while dirty, so a reload can never overwrite unsaved edits.
        if (state.value.busy || state.value.dirty) return
        lastAction = null; pendingPhoto = null
        mutable.update { it.copy(active = true, shopId = id, section = section, data = "{}", draft = "", preview = null, query = query, validation = emptyMap()) }
        launch { read() }
    }

    private suspend fun read() {
        val generation = epoch
        val current = state.value
        // A shopId of 0 or less sends no query. Otherwise shop_id and section are added last, so
        // they override the same keys in query.
        val scoped = if (current.shopId <= 0) emptyMap()
        else current.query + ("shop_id" to current.shopId.toString()) + ("section" to current.section)
        val value = request(null, scoped)
        // Thrown after the suspension so that launch swallows it instead of reporting an error.
        if (generation != epoch) throw CancellationException()
        mutable.update { it.copy(data = value.toString()) }
    }
    // Rereads using the current shopId, section and query; it does nothing while busy.
    fun retry() = launch { read() }
    /** Replaces the complete draft and stores it. */
    fun edit(value: JSONObject) {
        if (state.value.busy) return
        lastAction = null; pendingPhoto = null
        // Copied through text so that the caller's object is never changed.
        val action = JSONObject(value.toString())
        // The request id is created once per draft. field keeps it because it rebuilds from the
        // stored draft.
        if (!action.has("request")) action.put("request", UUID.randomUUID().toString().replace("-", ""))
        mutable.update { it.copy(draft = action.toString(), dirty = true, preview = null, validation = emptyMap()) }
        persist()
    }
    fun field(key: String, value: Any) = edit(JSONObject(state.value.draft.ifBlank { "{}" }).put(key, value))
    fun discard() { if (state.value.busy) return; mutable.update { it.copy(draft = "", dirty = false, preview = null, validation = emptyMap()) }; lastAction = null; storage.clear() }

    private fun persist() {
        val current = state.value
        // Skipped for a clean state or an actor below 1. A storage failure only sets the
        // "draft_storage" error.
        if (current.dirty && actor() >= 1) runCatching { storage.save(JSONObject().put("actor", actor()).put("shop", current.shopId).put("section", current.section).put("data", current.data).put("draft", current.draft).toString()) }.onFailure { mutable.update { value -> value.copy(error = "draft_storage") } }
    }

    /** Sends an action; a copy is kept so that retryAction can send it again. */
    @Throws(JSONException::class)
    fun submit(input: JSONObject, refresh: Boolean = true) {
        if (state.value.busy) return
        val generation = epoch
        val action = JSONObject(input.toString())
        lastAction = action.toString()
        launch {
            val response = request(action, emptyMap())
            if (generation != epoch) throw CancellationException()
            // A validation answer maps each field name to its message and keeps the draft open for
            // correction.
            response.optJSONObject("validation")?.let { values -> mutable.update { it.copy(validation = buildMap { values.keys().forEach { name -> put(name, values.optString(name)) } }) }; return@launch }
            if (response.has("preview")) { mutable.update { it.copy(preview = response.toString()) }; return@launch }
            // Only a response with neither validation nor preview counts as a successful save.
            storage.clear(); mutable.update { it.copy(draft = "", dirty = false, saved = true, preview = null, validation = emptyMap()) }; lastAction = null
            if (response.optInt("shop_id") > 0) mutable.update { it.copy(shopId = response.getInt("shop_id"), section = "overview") }
            if (action.optString("action") == "membership") mutable.update { it.copy(shopId = 0, section = "index") }
            if (action.optString("action") == "send") mutable.update { it.copy(query = it.query - "before") }
            // Runs inside the same coroutine, so busy stays set until the refreshed data arrives.
            if (refresh) read()
        }
    }

    // A failed photo upload takes precedence over a failed action.
    fun retryAction() { if (pendingPhoto != null) sendPhoto() else lastAction?.let { submit(JSONObject(it)) } }

    @Throws(JSONException::class)
    fun photo(kind: String, bytes: ByteArray) {
        val current = state.value
        if (current.busy || current.dirty) return
        // Data that failed to load has no revision; 0 is sent, as the editor's save does, and the
        // server answers stale.
        val revision = JSONObject(current.data).optInt("revision").toString()
        // A new key is made for each photo call; only retryAction reuses it.
        pendingPhoto = Photo(current.shopId, kind, revision, UUID.randomUUID().toString().replace("-", ""), bytes)
        sendPhoto()
    }

    private fun sendPhoto() {
        val photo = pendingPhoto ?: return
        val generation = epoch
        // pendingPhoto is cleared only after upload succeeds, and saved is set only after the
        // reread. A failure leaves the photo ready for retryAction.
        launch { upload(photo.shop, photo.kind, photo.revision, photo.key, photo.bytes); if (generation != epoch) throw CancellationException(); pendingPhoto = null; read(); mutable.update { it.copy(saved = true) } }
    }

    // Only sets the error; busy and the draft are left unchanged.
    fun imageError() { mutable.update { it.copy(error = "invalid_image") } }
}
