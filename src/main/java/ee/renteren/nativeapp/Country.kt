/*
 * Immutable value pairing a numeric country id with its name; equality compares both fields.
 */
package ee.renteren.nativeapp

data class Country(
    val id: Int,
    val name: String,
)
