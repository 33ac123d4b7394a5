/*
 * Clears googleVault in two ways: invoke calls clear directly, while run makes the same call
 * inside storageMutex.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

internal class GoogleVaultClear(
    private val model: AccountViewModel,
) {
    suspend operator fun invoke() {
        model.googleVault.clear()
    }

    suspend fun run() {
        model.storageMutex.withLock {
            model.googleVault.clear()
        }
    }
}
