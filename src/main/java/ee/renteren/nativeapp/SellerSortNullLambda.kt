/*
 * A shared function that ignores its argument and always returns null.
 */
package ee.renteren.nativeapp

object SellerSortNullLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
