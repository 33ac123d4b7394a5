/*
 * Immutable description of one editor field: kind, requiredness, multiplicity and parent id.
 */
package ee.renteren.nativeapp

data class EditorField(val id: Int, val name: String, val kind: String, val required: Boolean, val multiple: Boolean, val parent: Int)
