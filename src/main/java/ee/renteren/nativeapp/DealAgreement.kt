/*
 * Models one deal agreement parsed from a server JSON object and decides which actions remain
 * allowed. parse turns the server's expiry into a deadline on the device's elapsed-realtime clock,
 * so expired and availableActions compare against that same clock through now.
 */
package ee.renteren.nativeapp

import android.os.SystemClock
import org.json.JSONObject

data class DealAgreement(
    val id: String,
    val title: String,
    val state: String,
    val version: Int,
    val buyer: Boolean,
    val expiresAt: Long,
    val deadlineElapsed: Long,
    val actions: Set<String>,
    val quote: Map<String, Long>,
    val quantity: Int,
    val test: Boolean,
    val deliveryAddress: String = "",
) {
    /**
     * True when the server state is expired, or when an open state (requested, offered, accepted)
     * has reached the local deadline; other states never expire locally.
     */
    fun expired(now: Long = SystemClock.elapsedRealtime()) =
        state == "expired" || (state in setOf("requested", "offered", "accepted") && now >= deadlineElapsed)

    fun availableActions(now: Long = SystemClock.elapsedRealtime()) = if (expired(now)) emptySet() else actions

    companion object {
        fun parse(j: JSONObject, now: Long = SystemClock.elapsedRealtime()): DealAgreement {
            val q = j.getJSONObject("quote")
            val a = j.getJSONArray("actions")
            return DealAgreement(
                id = j.getString("id"), title = j.getString("title"), state = j.getString("state"),
                version = j.getInt("version"), buyer = j.getBoolean("buyer"),
                expiresAt = j.getLong("expires_at"),
                deadlineElapsed = now + (j.getLong("expires_at") - j.getLong("server_time")).coerceIn(0, 72 * 3600L) * 1000,
                actions = (0 until a.length()).map { a.getString(it) }
                    .filter { it in setOf("offer", "accept", "revise", "decline", "cancel") }.toSet(),
                quote = listOf(
                    "goods_cents", "delivery_cents", "fee_cents", "total_cents", "seller_cents",
                    "buyer_fee_cents", "seller_fee_cents", "buyer_delivery_cents", "seller_delivery_cents", "buyer_fee_bp",
                ).associateWith { q.optLong(it) },
                quantity = j.getInt("quantity"), test = j.optBoolean("test"),
                deliveryAddress = j.optString("delivery_address"),
            )
        }
    }
}
