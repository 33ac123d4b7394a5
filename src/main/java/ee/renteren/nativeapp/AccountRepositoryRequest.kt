/*
 * Performs a generic JSON API call on the IO dispatcher. It builds the URL from a path, the
 * language, an optional page and extra query pairs. It adds bearer auth when a token is given and
 * sends a POST when a body is given, otherwise a GET. The response must parse as JSON with a true
 * status, or an ApiException carries the HTTP code and server error details.
 */
package ee.renteren.nativeapp

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ee.renteren.shared.apiBase

internal suspend fun AccountRepository.requestIo(
    path: String,
    language: String,
    token: String?,
    body: JSONObject?,
    page: Int?,
    query: Map<String, String>,
): JSONObject = withContext(Dispatchers.IO) {
    val url = "$apiBase$path".toHttpUrl().newBuilder().addQueryParameter("lang", language)
    if (page != null) url.addQueryParameter("page", page.toString())
    // Extra pairs are appended after lang and page, so a repeated key adds a second parameter
    // rather than replacing the first.
    query.forEach { (key, value) -> url.addQueryParameter(key, value) }
    val request = Request.Builder().url(url.build()).header("Accept", "application/json").header("User-Agent", "RenterenAndroid/0.9 native")
    token?.let { request.header("Authorization", "Bearer $it") }
    // Without a body the request builder keeps its default GET method.
    body?.let { request.post(it.toString().toRequestBody("application/json; charset=utf-8".toMediaType())) }
    client.newCall(request.build()).execute().use { response ->
        val text = response.body?.readBoundedUtf8() ?: throw IOException("empty_response")
        val payload = try { JSONObject(text) } catch (error: Exception) { throw IOException("invalid_response") }
        if (!response.isSuccessful || !payload.optBoolean("status")) {
            throw ApiException(
                status = response.code,
                code = payload.optJSONObject("error")?.optString("code") ?: "request_failed",
                displayMessage = payload.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }?.take(1_000),
            )
        }
        // getJSONObject throws JSONException if a successful payload has no data object.
        return@withContext payload.getJSONObject("data")
    }
}
