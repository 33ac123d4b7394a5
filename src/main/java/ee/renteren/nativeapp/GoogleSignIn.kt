/*
 * Validates both ends of a browser sign-in round trip. launchUrl accepts only an https URL with a
 * fixed host and path, no fragment and a single query pair holding 64 lowercase hex characters,
 * and returns it unchanged or throws IllegalArgumentException. isCallback recognises the app's
 * custom-scheme redirect without ever throwing. consume checks such a redirect against a
 * GooglePending that must be valid at the given time, then returns a GoogleCallback holding either
 * a code or an error.
 */
package ee.renteren.nativeapp

import java.net.URI
import java.security.MessageDigest

object GoogleSignIn {
    const val callback = "ee.renteren.nativeapp.dev://oauth/google"
    const val client = "android-dev"

    /**
     * matches() tests the whole string, so 63 characters or any uppercase letter fails.
     */
    private val hex = Regex("[a-f0-9]{64}")
    /**
     * Any error value outside this set makes consume throw rather than return it.
     */
    private val errors = setOf(
        "google_cancelled",
        "google_failed",
        "google_email_confirmation",
        "google_account_required",
        "google_account_unavailable",
    )

    fun launchUrl(value: String): String {
        val uri = URI(value)
        require(
            uri.scheme == "https" && uri.rawAuthority == "renteren.ee" &&
                uri.path == "/auth/mobile/google" && uri.rawFragment == null,
        )
        // A missing query becomes "", and a second parameter after the pair also fails the
        // whole-string match.
        require(Regex("ticket=[a-f0-9]{64}").matches(uri.rawQuery ?: ""))
        return value
    }

    /**
     * runCatching turns a URISyntaxException from malformed input into false.
     */
    fun isCallback(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "ee.renteren.nativeapp.dev" && uri.rawAuthority == "oauth" &&
            uri.path == "/google" && uri.rawFragment == null
    }.getOrDefault(false)

    fun consume(value: String, pending: GooglePending, now: Long = System.currentTimeMillis()): GoogleCallback {
        // && short-circuits, so input over 2048 characters is rejected before any URI parsing.
        require(value.length <= 2048 && isCallback(value) && pending.valid(now))
        // Splitting happens before decoding, so an encoded & or = inside a value cannot create
        // extra pairs, and limit = 2 keeps later '=' in the value.
        val query = URI(value).rawQuery.orEmpty().split('&').map {
            val pair = it.split('=', limit = 2)
            require(pair.size == 2)
            java.net.URLDecoder.decode(pair[0], "UTF-8") to java.net.URLDecoder.decode(pair[1], "UTF-8")
        }
        // Rejects repeated names such as state=a&state=b, which toMap would otherwise collapse to
        // the last value.
        require(query.size == 2 && query.map { it.first }.distinct().size == 2)
        val fields = query.toMap()
        val state = fields["state"].orEmpty()
        // MessageDigest.isEqual compares the bytes in time that does not depend on where they
        // first differ.
        require(hex.matches(state) && MessageDigest.isEqual(
            state.toByteArray(Charsets.UTF_8),
            pending.state.toByteArray(Charsets.UTF_8),
        ))
        // state is already known to be present, so the other key decides: code must be 64 hex
        // characters and error must be in the set.
        return when {
            fields.keys == setOf("state", "code") && hex.matches(fields["code"].orEmpty()) ->
                GoogleCallback(code = fields.getValue("code"))
            fields.keys == setOf("state", "error") && fields["error"] in errors ->
                GoogleCallback(error = fields.getValue("error"))
            else -> throw IllegalArgumentException("invalid_callback")
        }
    }
}
