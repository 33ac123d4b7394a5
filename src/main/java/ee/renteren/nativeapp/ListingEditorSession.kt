/*
 * Drives a listing editor by keeping one immutable EditorState in a StateFlow and changing it
 * either locally or through suspend server calls run by launch, which allows one at a time through
 * the busy flag. Server replies go through accept, which replaces id, revision, values and photos
 * and clears dirty. loadSchema fetches the field schema for the chosen category, and remember
 * writes a JSON snapshot of the draft to storage so that open can restore it for the same actor.
 * Form values live as a JSON string that is reparsed on each edit. reset bumps epoch so that jobs
 * started earlier cannot clear busy or set an error on the fresh state.
 */
package ee.renteren.nativeapp

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ListingEditorSession(
    private val scope: CoroutineScope,
    private val request: suspend (String, JSONObject?, Map<String, String>) -> JSONObject,
    private val upload: suspend (String, String, ByteArray) -> JSONObject,
    private val image: suspend (String) -> ByteArray,
    private val storage: SessionStore,
    private val actor: () -> Int
) {
    private val mutable = MutableStateFlow(EditorState())
    val state: StateFlow<EditorState> = mutable.asStateFlow()
    private var job: Job? = null
    private var persist: Job? = null
    /**
     * Counts resets; launch compares it before and after a job.
     */
    private var epoch = 0

    // Runs one request at a time; results of jobs started before a reset are dropped.
    private fun launch(block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued, so a second tap during a request does
        // nothing.
        if (mutable.value.busy) return
        val started = epoch
        mutable.update { it.copy(busy = true, error = null, errorMessage = null) }
        job = scope.launch {
            try {
                block()
                // busy is cleared only after the whole block returns, so steps inside one block
                // run without another action slipping in.
                if (started == epoch) mutable.update { it.copy(busy = false) }
            } catch (error: Exception) {
                // Any exception, JSONException from a missing key included, ends up as error. A
                // job cancelled by reset lands here too, but epoch has already moved on, so
                // nothing is written.
                if (started == epoch) mutable.update {
                    it.copy(
                        busy = false,
                        error = error.message
                    )
                }
            }
        }
    }

    fun reset() {
        // Incremented before cancel so that the cancelled job's catch sees a different epoch and
        // leaves the new empty state alone.
        epoch++
        job?.cancel()
        persist?.cancel()
        mutable.value = EditorState()
        storage.clear()
    }

    fun close() {
        // Only when idle: snapshots the draft and hides the editor, but keeps it in memory so that
        // open returns to the same draft.
        if (!mutable.value.busy) {
            remember()
            mutable.update { it.copy(active = false) }
        }
    }

    // Stores the open draft so that open() can restore it.
    private fun remember() {
        val state = mutable.value
        // Nothing is stored without a draft id, or once a published result is known.
        if (state.id.isBlank() || state.result != null) return
        val owner = actor()
        // Snapshots are tied to the actor, and ids below 1 store nothing.
        if (owner < 1) return
        persist?.cancel()
        // The keys written here are the ones open reads back, with values stored as a nested
        // object rather than a string.
        val encoded = JSONObject()
            .put("actor", owner).put("id", state.id)
            .put("revision", state.revision).put("listing_id", state.listingId)
            .put("values", JSONObject(state.values))
            .put("photos", JSONArray(state.photos.map {
                JSONObject()
                    .put("id", it.id).put("url", it.url).put("review", it.review)
                    .put("rects", JSONArray(it.rects)).put("warning", it.warning)
            }))
            .put("step", state.step).put("dirty", state.dirty).toString()
        // A storage failure only sets error to draft_storage and does not throw, so the calling
        // job goes on.
        runCatching { storage.save(encoded) }.onFailure {
            mutable.update {
                it.copy(
                    error = "draft_storage"
                )
            }
        }
    }

    fun open() {
        mutable.update { it.copy(active = true) }
        if (mutable.value.id.isNotBlank()) return
        // Any load or parse failure gives null, and open then falls through to listing the drafts.
        val saved = runCatching { storage.load()?.let(::JSONObject) }.getOrNull()
        // optInt returns 0 for a missing actor, which a positive actor id never matches.
        if (saved != null && saved.optInt("actor") == actor()) {
            val id = saved.getString("id")
            val revision = saved.getInt("revision")
            val listing = saved.optInt("listing_id")
            val values = saved.getJSONObject("values").toString()
            val photos = saved.objects("photos").map(EditorPhoto::parse)
            // Clamped to the same 0..4 range that step() uses.
            val step = saved.optInt("step").coerceIn(0, 4)
            val dirty = saved.optBoolean("dirty")
            // Replaces the whole state with busy false, so the launch below is allowed to run.
            mutable.value = EditorState(
                active = true, id = id, revision = revision,
                listingId = listing, values = values, photos = photos, step = step,
                dirty = dirty
            )
            launch { loadSchema() }
            return
        }
        // With no body and no id, the editor endpoint is read as a list of drafts shown as
        // id-to-title pairs, with a missing title turned into an empty string.
        launch {
            request("editor", null, emptyMap()).run {
                mutable.update {
                    it.copy(
                        drafts = objects("items")
                            .map { item -> item.getString("id") to item.optString("title") }
                    )
                }
            }
        }
    }

    fun begin(listing: Int = 0) {
        if (mutable.value.busy) return
        mutable.update { it.copy(active = true) }
        launch {
            // Unsaved edits of the previous draft are sent first, under that draft's id and
            // revision.
            if (mutable.value.dirty) saveNow()
            // Client-made draft id: a random UUID without dashes, 32 hex characters.
            val id = UUID.randomUUID().toString().replace("-", "")
            // busy stays true in the new state, because launch clears it only when this block
            // ends.
            mutable.value = EditorState(
                busy = true, active = true, id = id, listingId = listing
            )
            accept(request("editor", JSONObject().put("action", "begin").put("id", id).put("listing_id", listing), emptyMap()))
            loadSchema()
            remember()
        }
    }

    fun retryBegin() {
        // A revision of 0 with an id means the begin call was never accepted, so it is resent with
        // the same id. Otherwise only the schema is fetched again.
        if (mutable.value.revision == 0 && mutable.value.id.isNotBlank()) launch {
            accept(
                request(
                    "editor", JSONObject()
                        .put("action", "begin").put("id", mutable.value.id)
                        .put("listing_id", mutable.value.listingId), emptyMap()
                )
            )
            loadSchema()
            remember()
        } else reloadSchema()
    }

    fun resume(id: String) {
        launch {
            // Loads an existing draft by id, which replaces everything held locally.
            accept(request("editor", null, mapOf("id" to id)))
            loadSchema()
            remember()
        }
    }

    /**
     * id, revision and values are required keys, and get calls throw when any is absent. result
     * keeps only a positive listing_id, and resultStatus is 0 when there is no result object.
     */
    private fun accept(value: JSONObject) {
        val outcome = value.optJSONObject("result")
        mutable.update {
            it.copy(
                id = value.getString("id"), revision = value.getInt("revision"),
                listingId = value.optInt("listing_id"),
                values = value.getJSONObject("values").toString(),
                photos = value.objects("photos").map(EditorPhoto::parse), dirty = false,
                error = null, validation = emptyMap(), errorMessage = null,
                result = outcome?.optInt("listing_id")?.takeIf { id -> id > 0 },
                resultStatus = outcome?.optInt("status") ?: 0,
                processing = value.optString("state") == "processing"
            )
        }
        // After a result arrives, the stored snapshot is no longer needed.
        if (mutable.value.result != null) storage.clear()
    }

    private suspend fun loadSchema() {
        val category = mutable.value.number("category_id")
        // Category 0 means none is chosen yet, so no request is made.
        if (category == 0) return
        val filter = JSONObject(mutable.value.values).optJSONObject("filter")
        // The current filter selections go along so the server can shape dependent fields. The
        // reply is kept as a raw JSON string.
        request(
            "editor/schema", null,
            mapOf(
                "category" to "$category",
                "selected" to (filter ?: JSONObject()).toString()
            )
        ).run { mutable.update { it.copy(schema = toString()) } }
    }

    fun reloadSchema() = launch { loadSchema() }

    fun set(key: String, value: Any) {
        // Edits are ignored during a request or while the server is processing the listing.
        if (mutable.value.busy || mutable.value.processing) return
        val values = JSONObject(mutable.value.values)
        values.put(key, value)
        mutable.update {
            // Editing a key clears that key's validation message, and every edit also writes a
            // snapshot.
            it.copy(
                error = null, dirty = true, values = values.toString(),
                validation = it.validation - key, errorMessage = null
            )
        }
        remember()
    }

    fun selectCategory(id: Int) {
        // Filter and price_measurement belong to the old category, so they are reset. schema is
        // blanked to {} until the reload below finishes.
        if (mutable.value.busy) return
        set("category_id", id)
        set("filter", JSONObject())
        set("price_measurement", 0)
        mutable.update { it.copy(schema = "{}") }
        launch {
            loadSchema()
            saveNow()
            remember()
        }
    }

    // Also clears the selections of all fields that depend on the changed one.
    fun field(id: Int, values: List<String>) {
        val state = mutable.value
        val filter = JSONObject(state.values).optJSONObject("filter") ?: JSONObject()
        filter.put("$id", JSONArray(values))
        // The changed field's own id is placed in cleared, so its new value is never removed.
        val cleared = hashSetOf(id)
        var changed = true
        while (changed) {
            changed = false
            state.fields().forEach {
                if (it.parent in cleared && cleared.add(it.id)) {
                    filter.remove("${it.id}")
                    changed = true
                }
            }
        }
        set("filter", filter)
        reloadSchema()
    }

    private suspend fun saveNow() {
        val current = mutable.value
        // No request is made without local edits. The revision sent is the one last accepted, and
        // accept stores the one the server returns.
        if (!current.dirty) return
        val value = request(
            "editor", JSONObject().put("action", "save")
                .put("id", current.id).put("revision", current.revision)
                .put("values", JSONObject(current.values)), emptyMap()
        )
        accept(value)
        remember()
    }

    fun save(close: Boolean = false) = launch {
        saveNow()
        remember()
        if (close) mutable.update { it.copy(active = false) }
    }

    fun step(value: Int) {
        if (mutable.value.busy) return
        val target = value.coerceIn(0, 4)
        // Going back is only local. Staying or going forward saves and reloads the schema first,
        // so from step 2, step(1) needs no request but step(3) does, and step(7) lands on 4.
        if (value < mutable.value.step) {
            mutable.update {
                it.copy(step = target)
            }
            remember()
        } else launch {
            saveNow()
            loadSchema()
            mutable.update {
                it.copy(step = target)
            }
            remember()
        }
    }

    fun publish() = launch {
        // Saves first so that the server publishes the latest revision.
        saveNow()
        val current = mutable.value
        val value = request("editor", JSONObject().put("action", "publish").put("id", current.id).put("revision", current.revision), emptyMap())
        // If the server returns validation, it becomes a key-to-message map and nothing else
        // changes. Otherwise the reply is accepted like any other.
        value.optJSONObject("validation")?.let { validation ->
            mutable.update {
                it.copy(
                    validation = validation.keys().asSequence()
                        .associateWith(validation::optString)
                )
            }
        } ?: accept(value)
    }

    fun generate(consent: String) = launch {
        saveNow()
        val current = mutable.value
        val value = request("editor", JSONObject().put("action", "ai").put("id", current.id).put("revision", current.revision).put("consent", consent), emptyMap())
        // The text is held in aiText until useAi or dismissAi clears it.
        mutable.update { it.copy(aiText = value.getString("text")) }
    }

    fun useAi(text: String) {
        set("text", text)
        mutable.update { it.copy(aiText = null) }
    }

    fun dismissAi() {
        mutable.update { it.copy(aiText = null) }
    }

    fun refreshStatus() = launch {
        val value = request("editor", null, mapOf("id" to mutable.value.id))
        // A listing still in draft here is reported as stale, and any other state replaces local
        // data.
        if (value.optString("state") != "draft") accept(value) else mutable.update { it.copy(error = "stale") }
    }

    fun discard() = launch {
        val current = mutable.value
        request("editor", JSONObject().put("action", "discard").put("id", current.id).put("revision", current.revision), emptyMap())
        storage.clear()
        // Keeps the editor open on an empty draft.
        mutable.value = EditorState(active = true)
    }

    fun done() {
        storage.clear()
        mutable.value = EditorState()
    }

    fun photo(bytes: ByteArray) = launch {
        // Saves first so that the server holds the current revision before the upload.
        saveNow()
        val id = mutable.value.id
        val photo = EditorPhoto.parse(upload(id, UUID.randomUUID().toString().replace("-", ""), bytes))
        val photos = mutable.value.photos + photo
        // Retries until the swap succeeds, so a state changed between read and write is read again
        // instead of overwritten. media is rebuilt as the list of photo ids.
        while (true) {
            val current = mutable.value
            val values = JSONObject(current.values)
                .put("media", JSONArray(photos.map(EditorPhoto::id))).toString()
            val next = current.copy(photos = photos, values = values, dirty = true)
            if (mutable.compareAndSet(current, next)) break
        }
        remember()
        // Sends the new media list right away.
        saveNow()
    }

    fun photoError() = mutable.update {
        it.copy(
            error = "invalid_image"
        )
    }

    fun removePhoto(id: String) {
        if (mutable.value.busy) return
        val photos = mutable.value.photos.filterNot { it.id == id }
        // photos is set first so that the media ids written by set match it.
        mutable.update { it.copy(photos = photos) }
        set("media", JSONArray(photos.map(EditorPhoto::id)))
    }

    fun movePhoto(id: String, direction: Int) {
        if (mutable.value.busy) return
        val photos = mutable.value.photos.toMutableList()
        val old = photos.indexOfFirst { it.id == id }
        // The target is clamped to the list: with 3 photos, moving index 2 by +1 gives 2, so
        // nothing changes.
        val target = (old + direction).coerceIn(0, photos.lastIndex)
        if (old < 0 || old == target) return
        photos.add(target, photos.removeAt(old))
        mutable.update { it.copy(photos = photos) }
        set("media", JSONArray(photos.map(EditorPhoto::id)))
    }

    /**
     * The server's reply replaces the photo with the same id. The draft is not marked dirty.
     */
    fun confirmPhoto(p: EditorPhoto, rects: List<List<Float>>) = launch {
        val value = request(
            "editor", JSONObject().put("action", "photo_confirm").put("id", mutable.value.id)
                .put("photo", p.id)
                .put("rects", JSONArray(rects)), emptyMap()
        )
        val updated = EditorPhoto.parse(value)
        mutable.update {
            it.copy(
                photos = it.photos.map { item ->
                    if (item.id == p.id) updated else item
                }
            )
        }
        remember()
    }

    /**
     * Called outside launch, so it is not blocked by busy.
     */
    suspend fun imageBytes(id: String) = image(id)

    /**
     * Runs outside launch, so it is not blocked by busy, and errors reach the caller. It asks for
     * one page of options for one field, filtered by q and the current selections.
     */
    @Throws(JSONException::class)
    suspend fun options(field: Int, q: String, page: Int) =
        JSONObject(mutable.value.values).optJSONObject("filter").let { filter ->
            request(
                "editor/options", null,
                mapOf(
                    "category" to "${mutable.value.number("category_id")}",
                    "field" to "$field",
                    "selected" to (filter ?: JSONObject()).toString(), "q" to q,
                    "page" to "$page"
                )
            )
        }

    fun listingAction(id: Int, operation: String, done: () -> Unit) = launch {
        request(
            "editor",
            JSONObject().put("action", "listing").put("listing_id", id)
                .put("operation", operation), emptyMap()
        )
        // done runs only if the request succeeds. On failure launch records the error instead.
        done()
    }
}
