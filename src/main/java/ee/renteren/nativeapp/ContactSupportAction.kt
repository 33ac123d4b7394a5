package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Captures all seven arguments now; contactSupport runs only when the returned lambda is invoked.
 */
val contactSupportAction: (
    CatalogViewModel, AccountViewModel, MutableState<Boolean>, State<AccountState>,
    MutableState<String>, MutableState<Boolean>, MutableState<Boolean>,
) -> (() -> Unit) = { model, account, helpOpen, accountState,
    tab, pendingSupport, loginRequested ->
    { NativeCatalog.contactSupport(model, account, helpOpen, accountState, tab, pendingSupport, loginRequested) }
}

/**
 * Holds the shell's support hand-off: help closes, and a signed-in user goes to the support chat
 * in the messages tab; a signed-out user is asked to sign in, and the pending request runs again
 * once signed in.
 */
object NativeCatalog {
    fun contactSupport(
        model: CatalogViewModel, account: AccountViewModel, helpOpen: MutableState<Boolean>, accountState: State<AccountState>,
        tab: MutableState<String>, pendingSupport: MutableState<Boolean>, loginRequested: MutableState<Boolean>,
    ) {
        helpOpen.value = false
        if (accountState.value.signedIn) {
            pendingSupport.value = false
            model.close()
            tab.value = "messages"
            account.chat.openSupport()
        } else {
            pendingSupport.value = true
            loginRequested.value = true
        }
    }
}
