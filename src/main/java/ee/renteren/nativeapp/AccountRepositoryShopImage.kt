/*
 * Fetches a business shop asset by shop id and hex asset id and returns the image bytes. The type
 * and 10 MiB limits are the same as in orderImage.
 */
package ee.renteren.nativeapp

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import ee.renteren.shared.apiBase

internal suspend fun AccountRepository.shopImage(shop: Int, id: String, token: String): ByteArray = withContext(Dispatchers.IO) {
    // The shop must be positive and the id exactly 32 characters of 0-9 or a-f, so an uppercase id
    // or shop 0 throws before any request.
    require(shop > 0 && id.matches(Regex("[a-f0-9]{32}")))
    val url = "${apiBase}business/asset".toHttpUrl().newBuilder()
        .addQueryParameter("shop_id", shop.toString()).addQueryParameter("id", id).build()
    val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw ApiException(response.code, "image_unavailable")
        require(response.header("Content-Type")?.substringBefore(';') in setOf("image/jpeg", "image/png", "image/webp"))
        val body = response.body ?: throw IOException()
        // An unknown length (-1) passes, which leaves the streaming check as the binding limit.
        require(body.contentLength() <= 10 * 1024 * 1024L)
        val output = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val chunk = ByteArray(8192)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                // Because the count is checked before writing, an exactly 10,485,760-byte body is
                // accepted and any larger one throws.
                require(output.size() + count <= 10 * 1024 * 1024)
                output.write(chunk, 0, count)
            }
        }
        return@withContext output.toByteArray()
    }
}
