/*
 * A shared function that ignores its argument and always returns null.
 */
package ee.renteren.nativeapp

object SellerCategoryNullLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
