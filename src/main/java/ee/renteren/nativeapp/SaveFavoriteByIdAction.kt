package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Unlike SaveFavoriteA and SaveFavoriteB, the listing id arrives as the argument on each call.
 */
private class SaveFavoriteByIdAction(
    private val account: AccountViewModel,
    private val accountState: State<AccountState>,
    private val loginRequested: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        saveFavorite(account, accountState, loginRequested, id)
    }
}
