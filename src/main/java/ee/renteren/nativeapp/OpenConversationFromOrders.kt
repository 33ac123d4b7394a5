package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Open the order's conversation: leave the order screen and route to the messenger
suspend fun openConversationFromOrders(
    ordersState: State<OrderState>,
    account: AccountViewModel,
    model: CatalogViewModel,
    tab: MutableState<String>,
) {
    // Does nothing when the order state holds no conversation to open.
    ordersState.value.conversation?.let { conversation ->
        account.orders.consumedConversation()
        // Both screens are closed before switching the tab, so the messenger opens on its own.
        account.orders.close()
        model.close()
        tab.value = "messages"
        account.chat.open(conversation)
    }
}
