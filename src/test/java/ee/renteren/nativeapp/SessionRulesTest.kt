package ee.renteren.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @Test
    fun cartItemsKeepTheirIdAndOnlySiteImages() {
        val cart = NativeCart.parse(
            JSONObject(
                """{"items":[{"id":7,"listing_id":70,"title":"Lamp","image":"https://market.example/l.jpg","quantity":2,"total_cents":1200,"available":true,"can_request":true},
                {"id":"8","listing_id":80,"title":"Desk","image":"https://other.example/d.jpg","quantity":1,"total_cents":500,"available":false,"can_request":false}],
                "total_cents":1700,"revision":"r1","overflow":true}""",
            ),
        )
        assertEquals(listOf(7, 8), cart.items.map { it.id })
        assertEquals(listOf("https://market.example/l.jpg", ""), cart.items.map { it.image })
        assertEquals(CartItem(7, 70, "Lamp", "https://market.example/l.jpg", 2, 1200, true, true), cart.items[0])
        assertEquals(NativeCart(cart.items, 1700, "r1", true), cart)
    }

    @Test
    fun orderRowsReadTheirRequiredFields() {
        val row = OrderRow.parse(JSONObject("""{"id":12,"kind":"live","state":"paid","status":"Paid","amount_cents":4500,"attention":true}"""))
        assertEquals(OrderRow("12", "live", "paid", "Paid", "", "", 4500, "", "", true), row)
    }

    @Test
    fun olderOrderHistoryIsAddedBelowTheShownOne() = runBlocking {
        val session = OrderSession(
            CoroutineScope(Dispatchers.Default),
            { body, _ ->
                val older = body?.optString("history_direction") == "older"
                JSONObject().put("id", "5").put("kind", "live").put("revision", "1").put("history_more", !older).put("history_cursor", 2)
                    .put("history", JSONArray(if (older) listOf(JSONObject().put("id", 2), JSONObject().put("id", 1)) else listOf(JSONObject().put("id", 3), JSONObject().put("id", 2))))
            },
            object : SessionStore {
                override fun load(): String? = null
                override fun save(value: String) {}
                override fun clear() {}
            },
            { 1 },
            { null },
        )
        session.detail("5")
        withTimeout(5000) { session.state.first { it.detail != null && !it.loading } }
        session.detail("5", append = true)
        val shown = withTimeout(5000) { session.state.first { it.detail?.history?.size == 3 && !it.loading } }
        assertEquals(listOf(3, 2, 1), shown.detail!!.history.map { it.getInt("id") })
    }
}
