package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** A guest is asked to sign in first; a signed-in user toggles the listing's saved mark. */
internal fun saveFavorite(account: AccountViewModel, accountState: State<AccountState>, loginRequested: MutableState<Boolean>, id: Int) {
    if (accountState.value.signedIn) account.favorite(id) else loginRequested.value = true
}
