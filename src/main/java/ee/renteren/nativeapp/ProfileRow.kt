/*
 * Holds one profile row: texts, links, a listing id and nullable status and rating, with the last
 * three fields optional.
 */
package ee.renteren.nativeapp

data class ProfileRow(
    val id: Int,
    val title: String,
    val detail: String,
    val image: String,
    val action: String,
    val actionLabel: String,
    val section: String,
    val url: String,
    val listingId: Int,
    val status: Int?,
    val rating: Int?,
    val date: String,
    val statusLabel: String = "",
    val actions: List<ProfileAction> = emptyList(),
    val copy: String = "",
)
