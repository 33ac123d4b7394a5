/*
 * Immutable category record holding an id, a parent id, a name and an optional image URL.
 */
package ee.renteren.shared

data class Category(
    val id: Int,
    val parentId: Int,
    val name: String,
    val imageUrl: String? = null,
)
