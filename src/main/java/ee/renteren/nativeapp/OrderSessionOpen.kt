/*
 * Restores the session on open by reading the saved draft from storage, under the mutex and on the
 * IO dispatcher. It then picks the first screen to show.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun OrderSession.openSession(
    openVersion: Int,
    openGeneration: Int,
    detailId: String?,
    detailKind: String
) {
    val cached = withContext(Dispatchers.IO) { mutex.withLock { storage.load() } }
    // Epoch or generation changed during the read, so this open is outdated and stops.
    if (openVersion != epoch || openGeneration != generation) {
        return
    }
    // Text that is not valid JSON counts as no saved draft.
    val saved = cached?.let { runCatching { JSONObject(it) }.getOrNull() }
    // Only restore a draft saved by the current, signed-in actor.
    pending = if (saved != null && saved.optInt("actor") == actor() && actor() > 0) {
        saved.optJSONObject("payload")
    } else null
    mutable.update { it.copy(pending = pending != null) }
    when {
        pending != null -> detail(pending!!.getString("id"), pending!!.getString("kind"))
        detailId == null -> load()
        else -> detail(detailId, detailKind)
    }
}
