/*
 * Renders one draft attachment, chosen from the list by the lazy item index, as an always-selected
 * input chip.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ChatDraftAssetChip(private val items: List<ChatAsset>, private val session: ChatSession, private val state: State<ChatState>, private val t: (String) -> String) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val draft = items[index]
        // Remembered per session and draft, so recomposition reuses the same click handler unless
        // either one changes.
        val chipClick = remember(session, draft) { ChatScreenChipClick(session, draft) }
        InputChip(
            selected = true,
            onClick = chipClick,
            label = ChatScreenChipLabel(draft),
            enabled = !state.value.sending,
            trailingIcon = ChatScreenChipIcon(t),
        )
    }
}
