/*
 * Wraps the backend's account, sign-in, favorites, session, profile, shop, editor, chat and
 * contact endpoints behind suspend functions. Almost every call funnels through the private
 * request, which moves to the IO dispatcher and hands path, language, optional token, body, page
 * and query to requestIo, which returns a JSONObject. Some methods return that object raw, and
 * others parse it into typed results such as LoginResult, CatalogPage or ContactSettings. Image
 * loads and uploads skip request and call separate IO helpers on the IO dispatcher, some of which
 * receive this repository instance. parseProfile sits in the companion object so the same profile
 * mapping serves login, exchange, account and contact confirmation.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.CatalogPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Account, authentication, profile, listing and chat calls against the backend. */
class AccountRepository : AccountData {
    /**
     * The call timeout of 25 seconds caps the whole exchange, while connect and read are limited
     * to 15 and 20 seconds. Redirects are not followed, so a 3xx response comes back as it is. The
     * client is internal, so other code in the module can reach it.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS).followRedirects(false).build()

    /**
     * Both input and query go to request unchanged, and the caller receives the raw JSONObject to
     * interpret.
     */
    override suspend fun myListings(token: String, language: String, input: JSONObject?, query: Map<String, String>) =
        request("my-listings", language, token, input, query = query)

    override suspend fun listingWorkspace(token: String, language: String, input: JSONObject?) =
        request("listing-workspace", language, token, input)

    override suspend fun checkout(token: String, language: String, input: JSONObject?, query: Map<String, String>) =
        request("checkout", language, token, input, query = query)

    override suspend fun orders(token: String, language: String, input: JSONObject?, query: Map<String, String>) =
        request("orders", language, token, input, query = query)

    /** Loads one order photo on a background dispatcher. */
    override suspend fun orderImage(token: String, photo: OrderPhoto) =
        withContext(Dispatchers.IO) { orderImage(photo, token) }

    override suspend fun reviews(token: String, language: String, input: JSONObject?, query: Map<String, String>) =
        request("reviews", language, token, input, query = query)

    /**
     * The device label is cut to at most 100 characters; a shorter label is sent whole.
     */
    override suspend fun login(login: String, password: String, device: String, language: String) =
        request("auth/login", language, input = JSONObject().put("login", login).put("password", password).put("device", device.take(100))).let {
            // getString and getJSONObject throw when token or profile is missing, so a partial
            // login never yields a LoginResult.
            LoginResult(it.getString("token"), parseProfile(it.getJSONObject("profile")))
        }

    /** Requests an authentication challenge for the given email and purpose. */
    override suspend fun authChallenge(email: String, purpose: String, language: String) =
        request("auth/challenge", language, input = JSONObject().put("email", email).put("purpose", purpose)).let(AuthChallenge::parse)

    /** Completes an account challenge and returns the issued token and profile. */
    override suspend fun completeAccount(input: JSONObject, language: String): LoginResult =
        request("auth/complete", language, input = input).let {
            // new_account falls back to false when the response omits it.
            LoginResult(it.getString("token"), parseProfile(it.getJSONObject("profile")), it.optBoolean("new_account"))
        }

    /** Reads the account policy. */
    override suspend fun accountPolicy(language: String) =
        request("auth/policy", language).let(AccountPolicy::parse)

    /** Starts a Google sign-in attempt and returns the URL to launch. */
    override suspend fun googleStart(pending: GooglePending, device: String, language: String): String =
        request("auth/google/start", language, input = JSONObject()
            .put("client", GoogleSignIn.client)
            .put("challenge", pending.challenge())
            .put("state", pending.state)
            .put("device", device.take(100))).let { GoogleSignIn.launchUrl(it.getString("url")) }

    /** Exchanges a Google authorization code; throws when registration must be completed first. */
    override suspend fun googleExchange(pending: GooglePending, code: String, language: String): LoginResult {
        // The verifier and state of the pending attempt go to the backend together with the code,
        // so the exchange is tied to the attempt that googleStart began.
        val data = request("auth/google/exchange", language, input = JSONObject()
            .put("client", GoogleSignIn.client).put("code", code)
            .put("state", pending.state).put("verifier", pending.verifier))
        // This check runs before the token is read, so a response asking for registration surfaces
        // as GoogleRegistrationRequired rather than a missing-token JSONException.
        data.optJSONObject("registration")?.let {
            throw GoogleRegistrationRequired(AuthChallenge.parse(it))
        }
        return LoginResult(data.getString("token"), parseProfile(data.getJSONObject("profile")))
    }
    override suspend fun profile(token: String, language: String) =
        parseProfile(request("account", language, token).getJSONObject("profile"))
    /**
     * Building a set collapses duplicate ids; getInt throws if an entry is not numeric.
     */
    override suspend fun favoriteIds(token: String, language: String) = request("favorites/ids", language, token).getJSONArray("ids").let { rows ->
        (0 until rows.length()).map(rows::getInt).toSet()
    }
    override suspend fun favorites(token: String, language: String, page: Int) = request("favorites", language, token, page = page).let { data ->
        val rows = data.getJSONArray("items")
        // has_more is required. Each row is parsed by the listing parser in CatalogRepository, so
        // favorites share the catalog's listing format.
        CatalogPage((0 until rows.length()).map { CatalogRepository.parseListing(rows.getJSONObject(it)) }, data.getBoolean("has_more"))
    }
    override suspend fun favorite(token: String, language: String, id: Int, saved: Boolean) {
        // The response is discarded, so this call returns Unit.
        request("favorites", language, token, JSONObject().put("id", id).put("saved", saved))
    }
    override suspend fun sessions(token: String, language: String) =
        request("account/sessions", language, token).getJSONArray("sessions").let { rows ->
            (0 until rows.length()).map {
                rows.getJSONObject(it).run {
                    // id, device, current and last_seen are all required, and last_seen is kept as
                    // the backend's string without parsing.
                    DeviceSession(getLong("id"), getString("device"), getBoolean("current"), getString("last_seen"))
                }
            }
        }
    override suspend fun revoke(token: String, language: String, id: Long) {
        // The session id travels in the body as a Long, matching the id read in sessions.
        request("account/sessions/revoke", language, token, JSONObject().put("id", id))
    }
    override suspend fun logout(token: String, language: String) {
        // An empty object is sent rather than null, so requestIo always receives a non-null input
        // here.
        request("auth/logout", language, token, JSONObject())
    }
    /** Uploads a JPEG avatar on a background dispatcher. */
    override suspend fun avatar(token: String, language: String, jpeg: ByteArray) = withContext(Dispatchers.IO) {
        // The repository itself is passed to the helper along with the bytes, language and token.
        avatarIo(jpeg, language, token, this@AccountRepository)
    }
    /**
     * The native_shops and native_profile flags are sent on every workspace call with fixed values
     * 1 and 2.
     */
    override suspend fun workspace(token: String, language: String) =
        ProfileWorkspace.parse(request(
            "account/workspace", language, token, query = mapOf("native_shops" to "1", "native_profile" to "2")))

    /** Reads one page of a profile section. */
    override suspend fun profileSection(token: String, language: String, section: String, id: Int, filter: String, page: Int) =
        ProfilePage.parse(request("account/section", language, token, page = page, query = mapOf(
            "native_profile" to "2", "section" to section, "id" to id.toString(), "filter" to filter)))
    /**
     * The result is true only when sign_out is present and true; a missing flag yields false.
     */
    override suspend fun saveProfile(token: String, language: String, input: JSONObject) =
        request("account/action", language, token, input).optBoolean("sign_out")

    /** Calls the business endpoint. */
    override suspend fun shops(
        token: String,
        language: String,
        input: JSONObject?,
        query: Map<String, String>,
    ) = request("business", language, token, input, query = query)

    /** Loads one shop image on a background dispatcher. */
    override suspend fun shopImage(token: String, shop: Int, id: String) =
        withContext(Dispatchers.IO) { shopImage(shop, id, token) }

    /** Uploads a shop photo with its kind, revision, and request id. */
    override suspend fun shopPhoto(
        token: String,
        language: String,
        shop: Int,
        kind: String,
        revision: String,
        request: String,
        bytes: ByteArray,
    ) = withContext(Dispatchers.IO) {
        // The bytes come first in this call, so it resolves to a different shopPhoto overload
        // rather than recursing into this one.
        shopPhoto(bytes, kind, language, shop, revision, request, token)
    }

    /** Sends an editor request; only the editor paths are allowed. */
    override suspend fun editor(
        token: String,
        language: String,
        path: String,
        input: JSONObject?,
        query: Map<String, String>,
    ): JSONObject {
        // Any other path, such as "editor/delete", throws IllegalArgumentException before any
        // network work.
        require(path in setOf("editor", "editor/schema", "editor/options"))
        return request(path, language, token, input, query = query)
    }

    /** Uploads a JPEG photo to an editor draft. */
    override suspend fun editorPhoto(
        token: String,
        language: String,
        draft: String,
        request: String,
        jpeg: ByteArray,
    ) = withContext(Dispatchers.IO) { editorPhoto(jpeg, language, draft, request, token) }

    /** Loads one editor image on a background dispatcher. */
    override suspend fun editorImage(token: String, id: String) =
        withContext(Dispatchers.IO) { editorImageIo(id, this@AccountRepository, token) }

    /** Sends a chat or cart request; only the known paths are allowed. */
    override suspend fun chat(token: String, language: String, path: String, input: JSONObject?, query: Map<String, String>): JSONObject {
        // The same guard applies here: a path outside these four throws IllegalArgumentException,
        // and "cart" is routed through this method as well.
        require(path in setOf("chats", "chat", "chat/agreement", "cart"))
        return request(path, language, token, input, query = query)
    }

    /** Uploads a JPEG photo to a conversation. */
    override suspend fun chatPhoto(token: String, language: String, conversation: Int, jpeg: ByteArray) =
        withContext(Dispatchers.IO) { chatPhotoIo(jpeg, language, conversation, this@AccountRepository, token) }

    /** Loads one chat image on a background dispatcher. */
    override suspend fun chatImage(token: String, id: String) =
        withContext(Dispatchers.IO) { chatImageIo(id, this@AccountRepository, token) }

    /** Loads the contact settings. */
    override suspend fun contacts(token: String, language: String) =
        ContactSettings.parse(request("account/contacts", language, token))

    /** Searches location suggestions for the query. */
    override suspend fun locations(token: String, language: String, query: String) =
        request("account/locations", language, token, query = mapOf("q" to query))
            .getJSONArray("items").let { rows -> (0 until rows.length()).map { index -> ProfileLocation.parse(rows.getJSONObject(index)) } }

    /** Saves the selected location and returns the updated contact settings. */
    override suspend fun saveLocation(token: String, language: String, input: JSONObject) =
        ContactSettings.parse(request("account/contacts", language, token, input.put("action", "location")))

    /** Starts a contact verification challenge. */
    override suspend fun contactChallenge(token: String, language: String, kind: String, target: String) =
        ContactChallenge.parse(request("account/contacts", language, token, JSONObject()
            .put("action", "start").put("kind", kind).put("target", target)))

    /** Confirms a contact challenge and returns the new token and profile. */
    override suspend fun confirmContact(token: String, language: String, input: JSONObject): LoginResult =
        request("account/contacts", language, token, input.put("action", "confirm")).let {
            // input.put above adds the action to the caller's own object, because JSONObject.put
            // mutates and returns it. The response must carry both token and profile, or a
            // JSONException is thrown.
            LoginResult(it.getString("token"), parseProfile(it.getJSONObject("profile")))
        }

    /**
     * Parameters are named with defaults, so auth calls omit the token and most calls omit page
     * and query. The blocking requestIo runs on Dispatchers.IO instead of the caller's dispatcher.
     */
    private suspend fun request(
        path: String, language: String, token: String? = null,
        input: JSONObject? = null, page: Int? = null,
        query: Map<String, String> = emptyMap(),
    ) = withContext(Dispatchers.IO) { requestIo(path, language, token, input, page, query) }

    companion object {
        fun parseProfile(row: JSONObject) = AccountProfile(
            row.getInt("id"), row.getString("name"), row.optString("email"),
            row.optString("avatar").takeIf { it.startsWith("https://") }.orEmpty(), row.optDouble("rating", 0.0),
            row.optInt("reviews"), row.optBoolean("verified"),
            row.optInt("active_listings"), row.optInt("favorites"),
            row.optString("preferred_language"),
        )
    }
}
