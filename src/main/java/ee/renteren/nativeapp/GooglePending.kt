/*
 * Keeps the PKCE verifier and state for a sign-in in progress: create makes them, encode and parse
 * round-trip them as JSON, challenge gives the S256 value, and valid limits their age to ten
 * minutes.
 */
package ee.renteren.nativeapp

import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

data class GooglePending(val verifier: String, val state: String, val createdAt: Long) {
    fun challenge(): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    fun encode(): String = JSONObject().put("verifier", verifier).put("state", state).put("created_at", createdAt).toString()

    fun valid(now: Long = System.currentTimeMillis()): Boolean =
        verifier.matches(hex) && state.matches(hex) && now >= createdAt && now - createdAt < 600_000

    companion object {
        private val hex = Regex("[a-f0-9]{64}")

        fun create(now: Long = System.currentTimeMillis()): GooglePending {
            val random = SecureRandom()
            fun token() = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            return GooglePending(token(), token(), now)
        }

        fun parse(value: String, now: Long = System.currentTimeMillis()): GooglePending? = runCatching {
            val json = JSONObject(value)
            // Malformed JSON, missing keys or an expired entry all give null.
            GooglePending(json.getString("verifier"), json.getString("state"), json.getLong("created_at")).takeIf { it.valid(now) }
        }.getOrNull()
    }
}
