package ee.renteren.nativeapp

internal class GoogleVaultClear(
    private val model: AccountViewModel,
) {
    suspend operator fun invoke() {
        // Clears without taking storageMutex; GoogleCancel does the same clear under the lock.
        model.googleVault.clear()
    }
}
