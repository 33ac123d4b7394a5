/*
 * Saves the result's token to the vault while holding the storage mutex.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

internal class ConfirmContactVaultSave(
    private val model: AccountViewModel,
    private val version: Int,
    private val result: LoginResult,
) {
    suspend fun run() {
        model.storageMutex.withLock {
            // Skipped once the epoch has moved past this version.
            if (version == model.epoch) {
                model.vault.save(result.token)
            }
        }
    }
}
