/*
 * Turns an item key function into an index lookup over one list.
 */
package ee.renteren.nativeapp

class SellerCategoryKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
