/*
 * Key function that returns null for any index it receives.
 */
package ee.renteren.nativeapp

object ReviewItemDefaultKey : (Any?) -> Any? {
  override fun invoke(index: Any?) = null
}
