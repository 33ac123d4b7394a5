/*
 * Key function that ignores its item and always returns null.
 */
package ee.renteren.nativeapp

object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null

}
