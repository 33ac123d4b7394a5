/*
 * Parses and validates a server auth challenge into an immutable record. Its deadlines are
 * milliseconds on the clock passed as now, which defaults to SystemClock.elapsedRealtime.
 */
package ee.renteren.nativeapp

import android.os.SystemClock
import org.json.JSONObject

data class AuthChallenge(
    val token: String,
    val purpose: String,
    val email: String,
    val expiresAt: Long,
    val resendAt: Long,
    val googleVerified: Boolean = false,
) {
    companion object {
        fun parse(json: JSONObject, now: Long = SystemClock.elapsedRealtime()): AuthChallenge {
            val token = json.getString("challenge")
            require(Regex("[a-f0-9]{64}").matches(token))
            val purpose = json.getString("purpose")
            require(purpose in listOf("register", "recover"))
            val ttl = json.getLong("expires_in")
            require(ttl in 1L..600L)
            // Missing fields throw JSONException and failed checks throw IllegalArgumentException.
            // With now=10_000 and expires_in=300, expiresAt is 310_000; resend_after 1200 clamps
            // to 900, giving resendAt 910_000.
            return AuthChallenge(
                token = token,
                purpose = purpose,
                email = json.getString("email"),
                expiresAt = now + ttl * 1000L,
                resendAt = now + json.getLong("resend_after").coerceIn(0L, 900L) * 1000L,
                googleVerified = json.optBoolean("google_verified"),
            )
        }
    }
}
