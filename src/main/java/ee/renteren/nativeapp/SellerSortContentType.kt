/*
 * Turns an item content-type function into an index lookup over one list.
 */
package ee.renteren.nativeapp

class SellerSortContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
