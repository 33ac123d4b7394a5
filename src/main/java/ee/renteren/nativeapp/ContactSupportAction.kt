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
