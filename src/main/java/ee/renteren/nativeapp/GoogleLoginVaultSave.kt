/*
 * Under the storage mutex, stores the token in the vault and then clears googleVault, without any
 * epoch check.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

internal class GoogleLoginVaultSave(
    private val model: AccountViewModel,
    private val result: LoginResult,
) {
    suspend fun run() {
        model.storageMutex.withLock {
            model.vault.save(result.token)
            model.googleVault.clear()
        }
    }
}
