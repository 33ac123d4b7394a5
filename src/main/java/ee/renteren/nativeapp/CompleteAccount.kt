/*
 * Saves the login token in the vault and clears googleVault as one step under storageMutex.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

internal class CompleteAccount(
    private val model: AccountViewModel,
    private val result: LoginResult,
) {
    suspend operator fun invoke() {
        model.storageMutex.withLock {
            model.vault.save(result.token)
            model.googleVault.clear()
        }
    }
}
