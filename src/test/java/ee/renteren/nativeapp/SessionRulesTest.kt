/*
 * Checks how cart and order rows are parsed, and how the order, checkout, chat and shop sessions
 * behave. Each session is built on a CoroutineScope on Dispatchers.Default, with lambdas in place
 * of its network calls. The lambdas answer from the request body or headers, so each test decides
 * exactly what a page, action or upload returns. Each session test starts an operation, then
 * collects the session's state flow with first under a five-second timeout until loading or busy
 * has settled, and asserts on that emitted state.
 */
package ee.renteren.nativeapp

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @Test
    fun cartItemsKeepTheirIdAndOnlySiteImages() {
        // The second item gives its id as a string and its image on another host; the assertions
        // expect the id read as 8 and that image replaced by an empty string.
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
        // Fields absent from the JSON are expected as empty strings, and the numeric id 12 is
        // expected as the string "12".
        val row = OrderRow.parse(JSONObject("""{"id":12,"kind":"live","state":"paid","status":"Paid","amount_cents":4500,"attention":true}"""))
        assertEquals(OrderRow("12", "live", "paid", "Paid", "", "", 4500, "", "", true), row)
    }

    /**
     * A store that never holds anything: load returns null and save and clear do nothing, so every
     * session starts without stored state.
     */
    private val memory = object : SessionStore {
        override fun load(): String? = null
        override fun save(value: String) {}
        override fun clear() {}
    }

    @Test
    fun olderOrderHistoryIsAddedBelowTheShownOne() = runBlocking {
        val session = OrderSession(
            CoroutineScope(Dispatchers.Default),
            { body, _ ->
                val older = body?.optString("history_direction") == "older"
                // The first call gets ids 3 and 2 with history_more true; a body asking
                // history_direction older gets ids 2 and 1 with history_more false, so id 2
                // appears in both pages.
                JSONObject().put("id", "5").put("kind", "live").put("revision", "1").put("history_more", !older).put("history_cursor", 2)
                    .put("history", JSONArray(if (older) listOf(JSONObject().put("id", 2), JSONObject().put("id", 1)) else listOf(JSONObject().put("id", 3), JSONObject().put("id", 2))))
            },
            memory,
            { 1 },
            { null },
        )
        session.detail("5")
        withTimeout(5000) { session.state.first { it.detail != null && !it.loading } }
        session.detail("5", append = true)
        val shown = withTimeout(5000) { session.state.first { it.detail?.history?.size == 3 && !it.loading } }
        // The older page must go below the shown one with the shared id 2 listed once, giving 3,
        // 2, 1.
        assertEquals(listOf(3, 2, 1), shown.detail!!.history.map { it.getInt("id") })
    }

    @Test
    fun aNextOrderPageShiftedByANewOrderListsEachOrderOnce() = runBlocking {
        val session = OrderSession(
            CoroutineScope(Dispatchers.Default),
            { body, _ ->
                val ids = if (body!!.getInt("page") == 1) listOf(3, 2) else listOf(2, 1)
                // Page 1 returns 3, 2 with more set; page 2 returns 2, 1, as if a new order had
                // pushed 2 onto the next page, and the expected list keeps each id once.
                JSONObject().put("more", body.getInt("page") == 1).put("items", JSONArray(ids.map { JSONObject().put("id", it).put("kind", "live").put("state", "paid").put("status", "Paid").put("amount_cents", 100) }))
            },
            memory, { 1 }, { null },
        )
        session.load()
        withTimeout(5000) { session.state.first { it.items.isNotEmpty() && !it.loading } }
        session.load(append = true)
        val shown = withTimeout(5000) { session.state.first { it.page == 2 && !it.loading } }
        assertEquals(listOf("3", "2", "1"), shown.items.map { it.id })
    }

    @Test
    fun anOrderActionCutOffByALanguageChangeCanBeRetried() = runBlocking {
        val session = OrderSession(
            CoroutineScope(Dispatchers.Default),
            { _, headers ->
                if (headers["Action"] == "order_respond") throw java.util.concurrent.CancellationException("Account changed")
                JSONObject().put("id", "5").put("kind", "live").put("revision", "1").put("actions", JSONArray(listOf("confirm")))
            },
            memory, { 1 }, { null },
        )
        session.detail("5")
        withTimeout(5000) { session.state.first { it.detail != null && !it.loading } }
        session.form("confirm")
        session.submit()
        val shown = withTimeout(5000) { session.state.first { !it.busy } }
        assertTrue(shown.pending)
    }

    @Test
    fun aSubmittedCheckoutIsNotSentTwice() = runBlocking {
        var submits = 0
        // submits counts only calls with action submit, so a second send of the same checkout
        // would raise it to 2.
        val session = CheckoutSession(
            CoroutineScope(Dispatchers.Default),
            { body, _ ->
                when (body?.optString("action")) {
                    "quote" -> JSONObject().put("quote_token", "q")
                    "submit" -> JSONObject().put("conversation_id", ++submits)
                    else -> JSONObject().put("services", JSONArray())
                }
            },
            memory, { 1 },
        )
        session.open(4)
        withTimeout(5000) { session.state.first { it.summary != null } }
        session.preview()
        withTimeout(5000) { session.state.first { it.quote != null } }
        session.submit()
        withTimeout(5000) { session.state.first { it.conversation == 1 && !it.busy } }
        // A second submit after conversation 1 exists must not reach the network lambda.
        session.submit()
        withTimeout(5000) { session.state.first { !it.busy } }
        assertEquals(1, submits)
    }

    @Test
    fun textTypedWhileAMessageIsSentStaysInTheDraft() = runBlocking {
        // The send call suspends on gate until the test completes it, so the second draft is typed
        // while the first message is still in flight.
        val gate = CompletableDeferred<Unit>()
        val thread = JSONObject().put("has_more", false).put("items", JSONArray())
            .put("conversation", JSONObject().put("id", 3).put("peer_name", "Jaan").put("listing_id", 1).put("title", "").put("preview", "").put("updated", "").put("unread", 0).put("can_send", true))
        val session = ChatSession(
            CoroutineScope(Dispatchers.Default),
            { _, body, _ -> if (body?.optString("action") == "send") gate.await(); thread },
            { _, _ -> throw UnsupportedOperationException() },
            { ByteArray(0) },
        )
        session.open(3)
        withTimeout(5000) { session.state.first { it.thread != null } }
        session.draft("Hello")
        session.send()
        session.draft("Hello, is it free on Friday?")
        gate.complete(Unit)
        val shown = withTimeout(5000) { session.state.first { !it.sending } }
        // Only the text typed after the sent "Hello" may remain in the draft.
        assertEquals(", is it free on Friday?", shown.draft)
    }

    @Test
    fun aShopLogoPickedAfterTheEditorFailedToLoadIsSentForTheServerToJudge() = runBlocking {
        var revision = ""
        val session = ShopSession(
            CoroutineScope(Dispatchers.Default),
            { _, _ -> throw java.io.IOException("offline") },
            { _, _, sent, _, _ -> revision = sent; JSONObject() },
            memory, { 1 },
        )
        session.load(1, "editor")
        withTimeout(5000) { session.state.first { it.error == "network" && !it.busy } }
        session.photo("logo", ByteArray(1))
        withTimeout(5000) { session.state.first { revision.isNotEmpty() && !it.busy } }
        // With no editor loaded, the logo upload is expected to carry revision "0".
        assertEquals("0", revision)
    }
}
