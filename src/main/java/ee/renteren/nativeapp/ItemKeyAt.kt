/*
 * Maps a list index to the key of that item; out-of-range indices throw from the list lookup.
 */
package ee.renteren.nativeapp

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])

}
