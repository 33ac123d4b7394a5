/*
 * Reads an OkHttp body as UTF-8 only when it fits within the limit, and throws IOException
 * otherwise.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.CatalogApi
import java.io.IOException
import okhttp3.ResponseBody

fun ResponseBody.readBoundedUtf8(limit: Long = CatalogApi.MAX_RESPONSE_BYTES.toLong()): String {
    require(limit in 1..16_777_216)
    if (contentLength() > limit) throw IOException("response_too_large")
    val source = source()
    // Buffering limit+1 bytes catches oversized bodies whose declared length is unknown.
    source.request(limit + 1)
    if (source.buffer.size > limit) throw IOException("response_too_large")
    return source.readUtf8()
}
