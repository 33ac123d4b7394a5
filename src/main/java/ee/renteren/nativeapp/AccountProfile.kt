/*
 * Holds a user's profile fields; preferredLanguage is an empty string unless supplied.
 */
package ee.renteren.nativeapp

data class AccountProfile(
    val id: Int,
    val name: String,
    val email: String,
    val avatar: String,
    val rating: Double,
    val reviews: Int,
    val verified: Boolean,
    val listings: Int,
    val favorites: Int,
    val preferredLanguage: String = "",
)
