/*
 * Does nothing when the checkout has no conversation. Otherwise it marks the checkout consumed,
 * closes the checkout and the catalog, switches to the messages tab, and then opens that
 * conversation in chat.
 */
package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun openConversation(
    checkoutState: State<CheckoutState>,
    account: AccountViewModel,
    model: CatalogViewModel,
    tab: MutableState<String>,
) {
    val conversation = checkoutState.value.conversation ?: return
    account.checkout.consumed()
    account.checkout.close()
    model.close()
    tab.value = "messages"
    account.chat.open(conversation)
}
