/*
 * Clears stored data under the same mutex that guards openSession's read.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.sync.withLock

internal suspend fun OrderSession.clearStorage() {
    mutex.withLock { storage.clear() }
}
