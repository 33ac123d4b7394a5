/*
 * Exception carrying a numeric status, a code that also serves as its message, and optional
 * display text.
 */
package ee.renteren.nativeapp

import java.io.IOException

internal class ApiException(
    val status: Int,
    val code: String,
    val displayMessage: String? = null
) : IOException(code)
