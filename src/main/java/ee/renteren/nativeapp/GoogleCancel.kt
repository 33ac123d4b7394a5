/*
 * Clears googleVault while holding storageMutex, so the clear cannot interleave with other locked
 * storage work.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

internal class GoogleCancel(
    private val model: AccountViewModel,
) {
    suspend operator fun invoke() {
        model.storageMutex.withLock {
            model.googleVault.clear()
        }
    }
}
