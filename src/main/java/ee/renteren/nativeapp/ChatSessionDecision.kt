/*
 * Posts a decision on a deal agreement, with its version, to chat/agreement; on success the
 * returned agreement replaces every message copy with that id, on failure an error code is stored,
 * then refresh runs.
 */
package ee.renteren.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun ChatSession.sendDecision(agreement: DealAgreement, action: String, buyerPercent: Int, deliveryPayer: String, g: Int) {
    try {
        val input = JSONObject().put("id", agreement.id).put("action", action).put("version", agreement.version)
        // Fee percent and delivery payer are sent only for an offer.
        if (action == "offer") input.put("buyer_fee_percent", buyerPercent).put("delivery_payer", deliveryPayer)
        val updated = DealAgreement.parse(request("chat/agreement", input, emptyMap()))
        // Results apply only while generation still equals the passed g.
        if (g == generation) {
            mutable.update { it.copy(thread = it.thread?.copy(messages = it.thread.messages.map { message -> if (message.agreement?.id == updated.id) message.copy(agreement = updated) else message }), deciding = false) }
            refresh()
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as an error.
        throw e
    } catch (e: Exception) {
        if (g == generation) {
            mutable.update { it.copy(deciding = false, error = code(e)) }
            refresh()
        }
    }
}
