/*
 * Maps a lazy-list index to the content type of the item at that position.
 */
package ee.renteren.nativeapp

private class ChatScreenItemContentType4(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
