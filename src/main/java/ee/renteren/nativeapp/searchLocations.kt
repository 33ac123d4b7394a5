/*
 * Runs one location search after a short pause for non-blank input, then writes the results or an
 * error code into the model's state only while the passed version and generation still match the
 * model's.
 */
package ee.renteren.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun searchLocations(model: AccountViewModel, query: String, session: String, lang: String, version: Int, generation: Int) {
    try {
        // Debounce non-blank input before querying.
        if (query.isNotBlank()) delay(300)
        // Only the first 80 characters are sent, and blank queries go out immediately.
        val results = model.repository.locations(session, lang, query.take(80))
        // Ignore results from a stale search or account state.
        if (version == model.epoch && generation == model.locationGeneration) model.mutable.update { it.copy(locations = results, locationsLoading = false) }
    } catch (error: CancellationException) {
        // Rethrown so cancellation propagates instead of being stored as an error.
        throw error
    } catch (error: Exception) {
        if (version == model.epoch && generation == model.locationGeneration) {
            model.mutable.update { it.copy(error = model.errorCode(error), locationsLoading = false) }
            if (error is ApiException && error.status == 401) {
                model.fail(error, version)
            }
        }
    }
}
