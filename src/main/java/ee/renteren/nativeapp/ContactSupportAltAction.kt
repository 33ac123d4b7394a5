/*
 * Builds a no-argument callback that hands seven shell models and state holders to
 * NativeCatalog.contactSupport.
 */
package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The callback captures the state holders, not their values, so sign-in status is read when it
 * runs.
 */
val contactSupportAltAction: (
    CatalogViewModel, AccountViewModel, MutableState<Boolean>, State<AccountState>,
    MutableState<String>, MutableState<Boolean>, MutableState<Boolean>,
) -> (() -> Unit) = { model, account, helpOpen, accountState,
    tab, pendingSupport, loginRequested ->
    { NativeCatalog.contactSupport(model, account, helpOpen, accountState, tab, pendingSupport, loginRequested) }
}
