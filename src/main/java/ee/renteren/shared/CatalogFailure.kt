/*
 * Exception that carries a numeric status and a code, which also serves as its message.
 */
package ee.renteren.shared

class CatalogFailure(
    val status: Int,
    val code: String,
) : Exception(code)
