/*
 * Encodes a GooglePending and saves it to googleVault while holding storageMutex, so the save
 * never overlaps other blocks locked by that mutex.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

suspend fun AccountViewModel.saveGooglePending(pending: GooglePending) {
    storageMutex.withLock {
        googleVault.save(pending.encode())
    }
}
