/*
 * Immutable value record for one editable profile field; options default to empty.
 */
package ee.renteren.nativeapp

data class ProfileField(val key: String, val label: String, val type: String, val text: String, val checked: Boolean, val max: Int, val options: List<ProfileOption> = emptyList())
