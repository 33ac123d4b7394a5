/*
 * Function object bound to one listing. Each call passes that listing's id to saveFavorite,
 * together with the account, the account state and the login-request flag.
 */
package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ee.renteren.shared.Listing

private class SaveFavoriteA(
    private val item: Listing,
    private val account: AccountViewModel,
    private val accountState: State<AccountState>,
    private val loginRequested: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        saveFavorite(account, accountState, loginRequested, item.id)
    }
}
