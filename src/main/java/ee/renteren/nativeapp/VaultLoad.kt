/*
 * Reads the stored vault value while holding storageMutex, and returns null when load does.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

internal class VaultLoad(
    private val model: AccountViewModel,
) {
    suspend operator fun invoke(): String? =
        model.storageMutex.withLock {
            model.vault.load()
        }
}
