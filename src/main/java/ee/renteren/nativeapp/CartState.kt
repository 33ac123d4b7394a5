/*
 * Immutable snapshot of the cart screen, replaced through copy on each change.
 */
package ee.renteren.nativeapp

data class CartState(
    val cart: NativeCart? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val conversation: Int? = null
)
