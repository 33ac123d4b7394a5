/*
 * Declares the suspend-based contract for account operations: sign-in, profile and contact
 * settings, listing editors, chat, orders, shops, reviews, device sessions, Google sign-in and
 * favorites. Every call suspends, so it must run from a coroutine. Only login, logout, profile,
 * sessions, revoke, favoriteIds, favorites and favorite are abstract. Every other member has a
 * default body that throws UnsupportedOperationException, so an implementation may cover a subset,
 * and a caller gets a runtime failure on anything it leaves out. Most calls take a token and a
 * language string besides their own arguments.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.CatalogPage
import java.net.URISyntaxException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

interface AccountData {
    @Throws(JSONException::class)
    suspend fun login(login: String, password: String, device: String, language: String): LoginResult
    @Throws(JSONException::class)
    suspend fun accountPolicy(language: String): AccountPolicy = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun authChallenge(email: String, purpose: String, language: String): AuthChallenge = throw UnsupportedOperationException()
    /**
     * Like login, confirmContact and googleExchange, this returns a LoginResult, so four different
     * calls can end in the same result type.
     */
    @Throws(JSONException::class)
    suspend fun completeAccount(input: JSONObject, language: String): LoginResult = throw UnsupportedOperationException()
    suspend fun logout(token: String, language: String)
    @Throws(JSONException::class)
    suspend fun profile(token: String, language: String): AccountProfile
    @Throws(JSONException::class)
    suspend fun workspace(token: String, language: String): ProfileWorkspace = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun profileSection(token: String, language: String, section: String, id: Int, filter: String, page: Int): ProfilePage = throw UnsupportedOperationException()
    suspend fun saveProfile(token: String, language: String, input: JSONObject): Boolean = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun locations(token: String, language: String, query: String): List<ProfileLocation> = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun saveLocation(token: String, language: String, input: JSONObject): ContactSettings = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun contacts(token: String, language: String): ContactSettings = throw UnsupportedOperationException()
    suspend fun contactChallenge(token: String, language: String, kind: String, target: String): ContactChallenge = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun confirmContact(token: String, language: String, input: JSONObject): LoginResult = throw UnsupportedOperationException()
    /**
     * The calls from here that take a nullable input and a query map return a raw JSONObject
     * rather than a parsed type, so callers read the response fields themselves.
     */
    suspend fun checkout(token: String, language: String, input: JSONObject?, query: Map<String, String>): JSONObject = throw UnsupportedOperationException()
    suspend fun listingWorkspace(token: String, language: String, input: JSONObject?): JSONObject = throw UnsupportedOperationException()
    suspend fun editor(token: String, language: String, path: String, input: JSONObject?, query: Map<String, String>): JSONObject = throw UnsupportedOperationException()
    /**
     * Image fetches here and below take a token and an identifier but no language, and return raw
     * bytes.
     */
    suspend fun editorImage(token: String, id: String): ByteArray = throw UnsupportedOperationException()
    /**
     * Upload calls take the image as a byte array named jpeg; shopPhoto takes a generic bytes
     * parameter instead.
     */
    suspend fun editorPhoto(token: String, language: String, draft: String, request: String, jpeg: ByteArray): JSONObject = throw UnsupportedOperationException()
    suspend fun chat(token: String, language: String, path: String, input: JSONObject?, query: Map<String, String>): JSONObject = throw UnsupportedOperationException()
    suspend fun chatImage(token: String, id: String): ByteArray = throw UnsupportedOperationException()
    suspend fun chatPhoto(token: String, language: String, conversation: Int, jpeg: ByteArray): ChatAsset = throw UnsupportedOperationException()
    suspend fun orders(token: String, language: String, input: JSONObject?, query: Map<String, String>): JSONObject = throw UnsupportedOperationException()
    suspend fun orderImage(token: String, photo: OrderPhoto): ByteArray = throw UnsupportedOperationException()
    suspend fun myListings(token: String, language: String, input: JSONObject?, query: Map<String, String>): JSONObject = throw UnsupportedOperationException()
    suspend fun shops(token: String, language: String, input: JSONObject?, query: Map<String, String>): JSONObject = throw UnsupportedOperationException()
    suspend fun shopImage(token: String, shop: Int, id: String): ByteArray = throw UnsupportedOperationException()
    suspend fun avatar(token: String, language: String, jpeg: ByteArray): String = throw UnsupportedOperationException()
    suspend fun shopPhoto(token: String, language: String, shop: Int, kind: String, revision: String, request: String, bytes: ByteArray): JSONObject = throw UnsupportedOperationException()
    suspend fun reviews(token: String, language: String, input: JSONObject?, query: Map<String, String>): JSONObject = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun sessions(token: String, language: String): List<DeviceSession>
    /**
     * The id is a Long here, unlike the Int ids used elsewhere in this interface.
     */
    @Throws(JSONException::class)
    suspend fun revoke(token: String, language: String, id: Long)
    /**
     * Returns a String and also declares URISyntaxException and NoSuchAlgorithmException for Java
     * callers.
     */
    @Throws(URISyntaxException::class, NoSuchAlgorithmException::class, JSONException::class)
    suspend fun googleStart(pending: GooglePending, device: String, language: String): String = throw UnsupportedOperationException()
    @Throws(GoogleRegistrationRequired::class, JSONException::class)
    suspend fun googleExchange(pending: GooglePending, code: String, language: String): LoginResult = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun favoriteIds(token: String, language: String): Set<Int>
    @Throws(JSONException::class)
    suspend fun favorites(token: String, language: String, page: Int): CatalogPage
    /**
     * Returns nothing, so the change is only visible through a later favoriteIds or favorites
     * call.
     */
    @Throws(JSONException::class)
    suspend fun favorite(token: String, language: String, id: Int, saved: Boolean)
}
