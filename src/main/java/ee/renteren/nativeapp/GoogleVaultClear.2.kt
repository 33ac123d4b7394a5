package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

private class GoogleVaultClear(private val model: AccountViewModel) {
    suspend fun run() {
        // Uses the shared storage lock, so the clear cannot interleave with saves made under it.
        model.storageMutex.withLock {
            model.googleVault.clear()
        }
    }
}
