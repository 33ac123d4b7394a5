package ee.renteren.nativeapp

import ee.renteren.shared.apiBase
import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// The avatar and chat photo uploads and the chat and editor image downloads, after their siblings:
// uploads like editor/photo at <area>/photo, downloads like orders/asset at <area>/asset?id=.

internal fun avatarIo(jpeg: ByteArray, language: String, token: String, repo: AccountRepository): String =
    uploadIo(repo, "account/photo", language, token, jpeg, emptyMap()).getString("avatar")

internal fun chatPhotoIo(jpeg: ByteArray, language: String, conversation: Int, repo: AccountRepository, token: String): ChatAsset =
    ChatAsset.parse(uploadIo(repo, "chat/photo", language, token, jpeg, mapOf("conversation_id" to conversation.toString())))

internal fun editorImageIo(id: String, repo: AccountRepository, token: String): ByteArray = imageIo(repo, "editor/asset", id, token)

internal fun chatImageIo(id: String, repo: AccountRepository, token: String): ByteArray = imageIo(repo, "chat/asset", id, token)

private fun uploadIo(repo: AccountRepository, path: String, language: String, token: String, jpeg: ByteArray, parts: Map<String, String>): JSONObject {
    require(jpeg.size <= 5 * 1024 * 1024)
    val url = "$apiBase$path".toHttpUrl().newBuilder().addQueryParameter("lang", language).build()
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
    parts.forEach { (key, value) -> multipart.addFormDataPart(key, value) }
    multipart.addFormDataPart("file", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
    val upload = Request.Builder().url(url).header("Authorization", "Bearer $token").post(multipart.build()).build()
    repo.client.newCall(upload).execute().use { response ->
        val payload = try {
            JSONObject(response.body?.readBoundedUtf8() ?: throw IOException())
        } catch (error: Exception) {
            throw IOException("invalid_response")
        }
        if (!response.isSuccessful || !payload.optBoolean("status")) {
            throw ApiException(response.code, payload.optJSONObject("error")?.optString("code") ?: "request_failed")
        }
        return payload.getJSONObject("data")
    }
}

private fun imageIo(repo: AccountRepository, path: String, id: String, token: String): ByteArray {
    val url = "$apiBase$path".toHttpUrl().newBuilder().addQueryParameter("id", id).build()
    val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
    repo.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw ApiException(response.code, "image_unavailable")
        require(response.header("Content-Type")?.substringBefore(';') in setOf("image/jpeg", "image/png", "image/webp"))
        val body = response.body ?: throw IOException()
        require(body.contentLength() <= 10 * 1024 * 1024L)
        val output = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val chunk = ByteArray(8192)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                require(output.size() + count <= 10 * 1024 * 1024)
                output.write(chunk, 0, count)
            }
        }
        return output.toByteArray()
    }
}
