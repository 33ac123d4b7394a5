/*
 * Parses googleVault's stored value into a GooglePending, or returns null when load gives null.
 */
package ee.renteren.nativeapp

internal class GooglePendingLoad(
    private val model: AccountViewModel,
) {
    suspend operator fun invoke(): GooglePending? =
        model.googleVault.load()?.let { GooglePending.parse(it) }
}
