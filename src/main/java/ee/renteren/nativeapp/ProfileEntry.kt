/*
 * Immutable value record for one profile entry, compared field by field.
 */
package ee.renteren.nativeapp

data class ProfileEntry(val id: String, val title: String, val group: String, val mode: String, val url: String)
