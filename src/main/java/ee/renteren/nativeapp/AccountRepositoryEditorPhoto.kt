/*
 * Uploads a JPEG to the editor photo endpoint as a multipart form on the IO dispatcher, tagged
 * with a draft id and a request id, and returns the response's data object. Any unreadable or
 * failed response throws instead.
 */
package ee.renteren.nativeapp

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ee.renteren.shared.apiBase

internal suspend fun AccountRepository.editorPhoto(
    jpeg: ByteArray,
    language: String,
    draft: String,
    request: String,
    token: String,
): JSONObject = withContext(Dispatchers.IO) {
    // Images over 5 MiB (5,242,880 bytes) are rejected with IllegalArgumentException before any
    // network work, so a 5,242,881-byte array fails here.
    require(jpeg.size <= 5 * 1024 * 1024)
    val url = "${apiBase}editor/photo".toHttpUrl().newBuilder()
        .addQueryParameter("lang", language)
        .build()
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("id", draft)
        .addFormDataPart("request_id", request)
        .addFormDataPart("file", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        .build()
    val upload = Request.Builder().url(url).header("Authorization", "Bearer $token").post(multipart).build()
    client.newCall(upload).execute().use { response ->
        val payload = try {
            JSONObject(response.body?.readBoundedUtf8() ?: throw IOException())
        } catch (error: Exception) {
            // A missing body and a parse failure both surface as this one IOException message.
            throw IOException("invalid_response")
        }
        // A 2xx response still fails if the JSON lacks a true status; request_failed is used only
        // when the error object itself is absent.
        if (!response.isSuccessful || !payload.optBoolean("status")) {
            throw ApiException(response.code, payload.optJSONObject("error")?.optString("code") ?: "request_failed")
        }
        return@withContext payload.getJSONObject("data")
    }
}
