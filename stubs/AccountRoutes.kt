// Stand-in for the app's backend server, which we don't have: sign-in and account calls
// (auth/login, e-mail code challenges, policy, Google stand-in, logout, account, favorites).
package ee.renteren.stubs

import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val HEX64 = Regex("[a-f0-9]{64}")

internal fun StandInBackend.accountRoutes() {
    post("auth/login") { c ->
        val login = c.s("login").trim()
        val u = table("users").firstOrNull { it.s("email").equals(login, true) || phone(it.s("phone")).isNotEmpty() && phone(it.s("phone")) == phone(login) }
        if (u == null || u.s("password").isEmpty() || u.s("password") != c.s("password")) fail(401, "invalid_credentials", "Wrong email, phone or password")
        signIn(u, c.s("device"), c.lang)
    }
    get("auth/policy") { c -> policy(c.lang) }
    post("auth/challenge") { c ->
        val email = c.s("email").trim().lowercase(); val purpose = c.s("purpose")
        need(EMAIL.matches(email), "invalid_email")
        need(purpose in setOf("register", "recover"), "invalid_input")
        val exists = table("users").any { it.s("email").equals(email, true) }
        if (purpose == "register" && exists) fail(409, "account_exists")
        if (purpose == "recover" && !exists) fail(404, "recovery_unavailable")
        val last = table("challenges").lastOrNull { it.s("email") == email && it.s("purpose") == purpose }
        if (last != null && System.currentTimeMillis() - last.l("sent") < RESEND_SECONDS * 1000) fail(429, "resend_later")
        challengeJson(newChallenge(email, purpose, google = false))
    }
    post("auth/complete") { c ->
        val ch = table("challenges").firstOrNull { it.s("token") == c.s("challenge") && !it.b("used") } ?: fail(422, "code_expired")
        if (System.currentTimeMillis() > ch.l("expires")) fail(422, "code_expired")
        if (!ch.b("google")) {
            ch["attempts"] = ch.i("attempts") + 1
            if (ch.i("attempts") > 5) fail(422, "code_expired")
            need(c.s("code") == ch.s("code"), "invalid_code")
        }
        val password = c.s("password")
        need(ch.b("google") && password.isEmpty() || password.length in 10..30, "weak_password")
        var created = false
        val u = if (ch.s("purpose") == "register") {
            need(c.s("name").isNotBlank(), "invalid_name")
            need(c.b("accepted") && c.s("policy_version") == policy(c.lang)["version"], "consent_required")
            if (table("users").any { it.s("email").equals(ch.s("email"), true) }) fail(409, "account_exists")
            created = true
            rec("id" to nextId("users"), "name" to c.s("name").trim(), "email" to ch.s("email"), "phone" to "", "password" to password, "city" to 0,
                "since" to LocalDate.now().toString(), "verified" to ch.b("google"), "preferred_language" to c.lang,
                "values" to rec("name" to c.s("name").trim(), "newsletter" to c.b("newsletter"), "language" to c.lang, "show_phone" to false)).also { table("users") += it }
        } else table("users").first { it.s("email").equals(ch.s("email"), true) }.also { it["password"] = password }
        ch["used"] = true
        signIn(u, c.s("device"), c.lang).also { it["new_account"] = created }
    }
    post("auth/google/start") { c ->
        need(c.s("client") == "android-dev", "google_unavailable")
        need(HEX64.matches(c.s("state")) && c.s("challenge").isNotEmpty(), "invalid_input")
        val ticket = hex(32)
        table("google") += rec("state" to c.s("state"), "challenge" to c.s("challenge"), "ticket" to ticket, "device" to c.s("device"), "created" to System.currentTimeMillis())
        lastGoogleState = c.s("state")
        println("[stand-in] Google sign-in started, state ${c.s("state")}")
        rec("url" to "https://renteren.ee/auth/mobile/google?ticket=$ticket")
    }
    post("auth/google/exchange") { c ->
        val attempt = table("google").firstOrNull { it.s("state") == c.s("state") && !it.b("used") } ?: fail(422, "google_failed")
        val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(c.s("verifier").toByteArray()))
        need(c.s("code").isNotEmpty() && digest == attempt.s("challenge") && System.currentTimeMillis() - attempt.l("created") < 600_000, "google_failed")
        attempt["used"] = true
        val u = table("users").firstOrNull { it.s("email").equals(googleEmail, true) }
        if (u != null) signIn(u, attempt.s("device"), c.lang)
        else rec("registration" to challengeJson(newChallenge(googleEmail.lowercase(), "register", google = true)))
    }
    post("auth/logout", auth = true) { c -> table("sessions").removeIf { it["token"] == c.token }; rec() }
    get("account", auth = true) { c -> rec("profile" to profile(c.user)) }
    get("favorites/ids", auth = true) { c -> rec("ids" to c.user.ints("favorites")) }
    get("favorites", auth = true) { c ->
        page(c.user.ints("favorites").reversed().mapNotNull { listing(it)?.takeIf { l -> l.status() >= 0 } }, c.qi("page")) { listingJson(it, c.lang) }
    }
    post("favorites", auth = true) { c ->
        val id = c.i("id")
        listing(id) ?: fail(404, "not_found")
        val saved = c.user.list("favorites")
        saved.removeIf { (it as? Number)?.toInt() == id }
        if (c.b("saved")) {
            need(saved.size < db.m("config").i("favorites_limit"), "favorites_limit", 409)
            saved += id
        }
        rec("saved" to c.b("saved"), "count" to saved.size)
    }
}

private const val RESEND_SECONDS = 30

private fun phone(value: String) = value.filter { it.isDigit() }

internal fun StandInBackend.profile(u: Rec) = rec(
    "id" to u.i("id"), "name" to u.s("name"), "email" to u.s("email"), "avatar" to (u["avatar"] ?: ""),
    "rating" to sellerJson(u.i("id"), "et")["rating"], "reviews" to reviewsOf(u.i("id")).size, "verified" to u.b("verified"),
    "active_listings" to table("listings").count { it.i("seller") == u.i("id") && it.status() == 1 },
    "favorites" to u.ints("favorites").size, "preferred_language" to u.s("preferred_language"))

/** Opens a device session for [u] and answers `{token, profile}`. */
internal fun StandInBackend.signIn(u: Rec, device: String, lang: String): Rec {
    val token = hex(24)
    table("sessions") += rec("id" to nextId("sessions"), "user" to u.i("id"), "device" to device.take(100).ifBlank { "Android" }, "token" to token, "last_seen" to now())
    if (u.s("preferred_language").isEmpty()) u["preferred_language"] = lang
    return rec("token" to token, "profile" to profile(u))
}

private fun StandInBackend.policy(lang: String): Rec {
    val policy = db.m("policy")
    val terms = tr(policy["terms"], lang); val privacy = tr(policy["privacy"], lang)
    return rec("version" to sha256(texts(policy["terms"]) + texts(policy["privacy"])), "terms" to terms, "privacy" to privacy,
        "terms_language" to if ((policy["terms"] as? Map<*, *>)?.containsKey(lang) == true) lang else "et")
}

private fun texts(value: Any?) = (value as? Map<*, *>)?.entries?.joinToString("|") { "${it.key}=${it.value}" } ?: value.toString()

private fun StandInBackend.newChallenge(email: String, purpose: String, google: Boolean): Rec {
    val now = System.currentTimeMillis()
    return rec("token" to hex(32), "email" to email, "purpose" to purpose, "google" to google, "sent" to now, "expires" to now + 600_000,
        "code" to if (google) "" else sendCode(email)).also { table("challenges") += it }
}

private fun challengeJson(ch: Rec) = rec("challenge" to ch.s("token"), "purpose" to ch.s("purpose"), "email" to ch.s("email"),
    "expires_in" to 600, "resend_after" to RESEND_SECONDS, "google_verified" to ch.b("google"))

