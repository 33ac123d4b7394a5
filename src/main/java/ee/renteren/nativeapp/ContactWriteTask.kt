/*
 * Runs a write block with session and language, recording any failure as a profile error and
 * clearing the busy flag, but only while the epoch still equals its version.
 */
package ee.renteren.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

private class ContactWriteTask(
    private val block: suspend (String, String) -> Unit,
    private val session: String,
    private val lang: String,
    private val version: Int,
    private val model: AccountViewModel,
) {
    suspend fun run() {
        try {
            block(session, lang)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not reported as a profile error.
            throw error
        } catch (error: Exception) {
            if (version == model.epoch) {
                model.mutable.update { it.copy(profileError = model.errorCode(error)) }
                // Status 401 is also passed to fail.
                if (error is ApiException && error.status == 401) {
                    model.fail(error, version)
                }
            }
        } finally {
            if (version == model.epoch) {
                model.mutable.update { it.copy(profileBusy = false) }
            }
        }
    }
}
