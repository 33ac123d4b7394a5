/*
 * Saves the login token in the vault while holding the model's storage mutex.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

internal suspend fun persistLoginResult(model: AccountViewModel, result: LoginResult) {
    model.storageMutex.withLock { model.vault.save(result.token) }
}
