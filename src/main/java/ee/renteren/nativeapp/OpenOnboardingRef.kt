/*
 * Forwards each purpose string it receives to the account's openOnboarding call.
 */
package ee.renteren.nativeapp

internal class OpenOnboardingRef(private val account: AccountViewModel) : (String) -> Unit {
    override fun invoke(purpose: String) {
        account.openOnboarding(purpose)
    }
}
