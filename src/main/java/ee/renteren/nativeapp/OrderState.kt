/*
 * Keeps the order-related values together in one immutable data class whose defaults give a
 * starting state.
 */
package ee.renteren.nativeapp

/**
 * Every field has a default, so OrderState() gives side "buy", kind "live", filter "active", page
 * 0, no items, every Boolean false and every nullable field null; an updated state comes from the
 * generated copy().
 */
data class OrderState(
    val active: Boolean = false,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val pending: Boolean = false,
    val side: String = "buy",
    val kind: String = "live",
    val filter: String = "active",
    val query: String = "",
    val page: Int = 0,
    val more: Boolean = false,
    val items: List<OrderRow> = emptyList(),
    val detail: OrderDetail? = null,
    val form: String = "",
    val text: String = "",
    val reason: String = "",
    val hold: String = "",
    val waitSeconds: Int = 0,
    val conversation: Int? = null,
    val error: String? = null,
    val notice: Boolean = false,
    val photo: OrderPhoto? = null,
    val image: ByteArray? = null,
    val imageLoading: Boolean = false,
)
