/*
 * Downloads one image attached to an order history entry, identified by order id, history id and
 * index, and returns its bytes. The response must be JPEG, PNG or WebP and at most 10 MiB, checked
 * both from the declared length and while streaming.
 */
package ee.renteren.nativeapp

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import ee.renteren.shared.apiBase

internal suspend fun AccountRepository.orderImage(photo: OrderPhoto, token: String): ByteArray = withContext(Dispatchers.IO) {
    val url = "${apiBase}orders/asset".toHttpUrl().newBuilder()
        .addQueryParameter("id", photo.order)
        .addQueryParameter("history_id", photo.history.toString())
        .addQueryParameter("index", photo.index.toString())
        .build()
    val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw ApiException(response.code, "image_unavailable")
        val allowed = setOf("image/jpeg", "image/png", "image/webp")
        // Only the media type before any parameters is compared, so "image/png; q=1" passes, while
        // a missing header yields null and fails the require.
        require(response.header("Content-Type")?.substringBefore(';') in allowed)
        val body = response.body ?: throw IOException()
        // contentLength is -1 when unknown, which passes here, so the loop below enforces the
        // limit on the bytes actually read.
        require(body.contentLength() <= 10 * 1024 * 1024L)
        val output = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val chunk = ByteArray(8192)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                // Checked before each write, so the buffer never exceeds 10,485,760 bytes, and a
                // stream one byte longer throws IllegalArgumentException.
                require(output.size() + count <= 10 * 1024 * 1024)
                output.write(chunk, 0, count)
            }
        }
        return@withContext output.toByteArray()
    }
}
