/*
 * Uploads a shop logo or banner as a multipart form on the IO dispatcher, then returns the reply's
 * data object or throws.
 */
package ee.renteren.nativeapp

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ee.renteren.shared.apiBase

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

@Suppress("LongParameterList")
internal suspend fun AccountRepository.shopPhoto(
    bytes: ByteArray,
    kind: String,
    language: String,
    shop: Int,
    revision: String,
    request: String,
    token: String,
): JSONObject = withContext(Dispatchers.IO) {
    // Uploads are limited to 5 MiB and to the two known photo kinds.
    require(bytes.size <= 5_242_880 && kind in setOf("logo", "banner"))
    // Only the language travels in the query string; every other field goes in the form body.
    val url = "${apiBase}business/photo".toHttpUrl().newBuilder()
        .addQueryParameter("lang", language)
        .build()
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("shop_id", shop.toString())
        .addFormDataPart("kind", kind)
        .addFormDataPart("revision", revision)
        .addFormDataPart("request", request)
        .addFormDataPart("file", "image.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
        .build()
    val upload = Request.Builder().url(url).header("Authorization", "Bearer $token").post(body).build()
    // use closes the response on every path, including the throws below.
    client.newCall(upload).execute().use { response ->
        val json = try {
            // A missing body and unparsable JSON both end as the same invalid_response
            // IOException.
            JSONObject(response.body?.readBoundedUtf8() ?: throw IOException())
        } catch (_: Exception) {
            throw IOException("invalid_response")
        }
        // A 2xx reply still fails unless the JSON status is true; request_failed is used only when
        // the error object is absent.
        if (!response.isSuccessful || !json.optBoolean("status")) {
            throw ApiException(
                response.code,
                json.optJSONObject("error")?.optString("code") ?: "request_failed",
            )
        }
        // A missing data object throws a JSONException, not an ApiException.
        json.getJSONObject("data")
    }
}
