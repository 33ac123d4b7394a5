package ee.renteren.nativeapp

/** A session token with the profile it belongs to; newAccount marks a registration that just finished. */
data class LoginResult(val token: String, val profile: AccountProfile, val newAccount: Boolean = false)
