/*
 * Key selector that returns null for whatever item it receives.
 */
package ee.renteren.nativeapp

private object ChatScreenItemDefaultKey13 : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
