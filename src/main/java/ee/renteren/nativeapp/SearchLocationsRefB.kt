/*
 * Forwards each query string it receives to the account's searchLocations call.
 */
package ee.renteren.nativeapp

private class SearchLocationsRefB(private val account: AccountViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        account.searchLocations(query)
    }
}
