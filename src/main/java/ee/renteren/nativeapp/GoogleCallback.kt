/*
 * Holds a callback's code or error, each null when absent.
 */
package ee.renteren.nativeapp

data class GoogleCallback(val code: String? = null, val error: String? = null)
