/*
 * Draws the body of a single chat message as a padded column: an optional agreement section, the
 * non-blank text, each attached asset and a right-aligned time line. Agreement decisions and asset
 * display are handed to helper components that share the same session. The deciding flag comes
 * from the observed chat state, so those parts recompose when the state changes.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatMessageContent(
    private val message: ChatMessage,
    private val t: (String) -> String,
    private val thread: ChatThread,
    private val language: String,
    private val session: ChatSession,
    private val state: State<ChatState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A message without an agreement skips this whole section.
            message.agreement?.let { agreement ->
                // The full agreement card is shown only on the first message carrying this agreement
                val first = thread.messages.firstOrNull { it.agreement?.id == agreement.id }
                // Because ids are compared, every later message with the same agreement shows only
                // the muted one-line reference below. If no message in the thread matches, first
                // is null and the muted line is shown.
                if (first?.id == message.id) {
                    // Keyed on session, so the decision handler is rebuilt only when the session
                    // changes.
                    val decide = remember(session) { ChatScreenAgreementDecision(session) }
                    AgreementCard(
                        agreement = agreement,
                        language = language,
                        deciding = state.value.deciding,
                        onDecide = decide,
                    )
                } else {
                    Text(
                        "${t("agreement")} · ${agreement.title}",
                        color = RenterenDesign.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (message.text.isNotBlank()) Text(message.text, style = MaterialTheme.typography.bodyMedium)
            // Each asset gets its own private renderer, in list order.
            message.assets.forEach { asset -> PrivateChatAsset(asset, session, t) }
            Text(
                buildString {
                    // Keeps the last eight characters of the created string and then the first
                    // five of those. For example, a value ending in "14:05:32" shows as "14:05".
                    append(message.created.takeLast(8).take(5))
                    // The receipt marker appears only on the user's own messages that have been
                    // read.
                    if (message.mine && message.read) append(" · ${t("receipt")}")
                },
                style = MaterialTheme.typography.labelSmall,
                color = RenterenDesign.muted,
                modifier = Modifier.align(Alignment.End),
            )
        }
    }
}
