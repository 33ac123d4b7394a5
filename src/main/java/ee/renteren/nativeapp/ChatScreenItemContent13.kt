package ee.renteren.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ChatScreenItemContent13(private val items: List<Any?>, private val session: ChatSession, private val state: State<ChatState>, private val t: (String) -> String) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item at this index is not a ChatAsset.
        val draft = items[index] as ChatAsset
        // Chips are disabled while a send is in progress.
        val sending = state.value.sending
        // Keyed on session and draft, so each chip keeps its click handler until either changes.
        val chipClick = remember(session, draft) { ChatScreenChipClick(session, draft) }
        InputChip(
            selected = true,
            onClick = chipClick,
            label = ChatScreenChipLabel(draft),
            enabled = !sending,
            trailingIcon = ChatScreenChipIcon(t),
        )
    }
}
