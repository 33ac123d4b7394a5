/*
 * Holds one immutable cart line as plain data, with no behavior.
 */
package ee.renteren.nativeapp

data class CartItem(
    val id: Int,
    val listingId: Int,
    val title: String,
    val image: String,
    val quantity: Int,
    val total: Long,
    val available: Boolean,
    val canRequest: Boolean,
)
