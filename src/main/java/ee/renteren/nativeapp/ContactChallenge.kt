/*
 * Builds a ContactChallenge from a JSON response, checking each field and turning second-based
 * delays into absolute elapsedRealtime millisecond timestamps.
 */
package ee.renteren.nativeapp

import android.os.SystemClock
import org.json.JSONObject

/** Server-issued contact-verification challenge. Its token is opaque and its expiry is monotonic. */
data class ContactChallenge(
    val token: String,
    val source: String,
    val target: String,
    val kind: String,
    val expiresAt: Long,
    val resendAt: Long,
) {
    companion object {
        /**
         * Throws JSONException on a missing or mistyped key, and IllegalArgumentException when any
         * require check fails.
         */
        fun parse(j: JSONObject, now: Long = SystemClock.elapsedRealtime()): ContactChallenge {
            val token = j.getString("challenge")
            val kind = j.getString("kind")
            val ttl = j.getInt("expires_in")
            val resend = j.getInt("resend_after")
            // Token must be exactly 64 lowercase hex characters, expiry at most 600 seconds and
            // resend delay at most 60 seconds.
            require(token.matches(Regex("[a-f0-9]{64}")))
            require(kind in setOf("email", "phone"))
            require(ttl in 0..600)
            require(resend in 0..60)
            // Example: now 10000, expires_in 300, resend_after 30 gives expiresAt 310000 and
            // resendAt 40000.
            return ContactChallenge(
                token,
                j.getString("source"),
                j.getString("target"),
                kind,
                now + ttl * 1000L,
                now + resend * 1000L,
            )
        }
    }
}
