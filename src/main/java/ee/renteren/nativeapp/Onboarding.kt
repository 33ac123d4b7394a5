/*
 * Checks a proposed password: 10 to 30 characters, none of them control characters.
 */
package ee.renteren.nativeapp

fun validNewPassword(value: String) = value.length in 10..30 &&
    value.all { !it.isISOControl() }
