/*
 * A value holder pairing an operation string with its label and input.
 */
package ee.renteren.nativeapp

data class ProfileAction(val operation: String, val label: String, val input: String)
