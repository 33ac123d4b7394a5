/*
 * Holds checkout state as one immutable data class, so new states come from copy with changed
 * fields; the defaults describe an inactive state with cart 0, no JSON data and no error.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

/**
 * summary, point and quote keep raw JSONObject payloads, and points keeps a list of them, all
 * nullable or empty by default.
 */
data class CheckoutState(
    val active: Boolean = false,
    val cartId: Int = 0,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val pending: Boolean = false,
    val summary: JSONObject? = null,
    val handover: String = "arrange",
    val recipient: CheckoutRecipient = CheckoutRecipient(),
    val remember: Boolean = false,
    val step: String = "details",
    val service: Int = 0,
    val country: String = "EE",
    val query: String = "",
    val points: List<JSONObject> = emptyList(),
    val page: Int = 0,
    val more: Boolean = false,
    val point: JSONObject? = null,
    val quote: JSONObject? = null,
    val error: String? = null,
    val conversation: Int? = null,
)
