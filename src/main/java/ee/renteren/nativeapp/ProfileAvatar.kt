/*
 * Reads an image from a content URI and re-encodes it as a small, upright JPEG. jpeg buffers at
 * most 8 MiB and checks the dimensions from a bounds-only decode. It then decodes with
 * power-of-two subsampling and applies the EXIF flip and rotation. Finally it scales the longest
 * side to at most 512 px and compresses at quality 88. Rejected input surfaces as
 * IllegalArgumentException from require or from the explicit throws.
 */
package ee.renteren.nativeapp

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

object ProfileAvatar {
    fun jpeg(resolver: ContentResolver, uri: Uri): ByteArray {
        // Any scheme other than content fails here with IllegalArgumentException.
        require(uri.scheme == "content")
        val source = resolver.openInputStream(uri) ?: throw IllegalArgumentException("invalid_image")
        // Read the whole image, rejecting anything larger than 8 MiB
        val bytes = source.use { input ->
            val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                // The limit is checked before writing, so exactly 8 MiB passes and one more byte
                // fails.
                require(output.size() + read <= 8 * 1024 * 1024); output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode allocates no pixels, and undecodable data leaves outWidth at -1 so
        // the next require fails.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth in 1..16000 && bounds.outHeight in 1..16000 && bounds.outWidth.toLong() * bounds.outHeight <= 64_000_000)
        // Power-of-two subsampling until both sides fit in 1024 px
        var sample = 1
        // Example: 3000x2000 needs sample 4, giving 750x500.
        while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: throw IllegalArgumentException("invalid_image")
        try {
            // Apply EXIF orientation, then scale down to at most 512 px
            val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull()
            val matrix = Matrix()
            if (exif?.isFlipped == true) matrix.postScale(-1f, 1f)
            // Flip, rotation and scale are post-concatenated in that order.
            matrix.postRotate((exif?.rotationDegrees ?: 0).toFloat())
            // For 750x500 the scale is 512/750, about 0.68. Images already within 512 px keep
            // scale 1 and are never enlarged.
            val scale = min(1f, 512f / max(bitmap.width, bitmap.height)); matrix.postScale(scale, scale)
            val normalized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            try { return ByteArrayOutputStream().use { check(normalized.compress(Bitmap.CompressFormat.JPEG, 88, it)); it.toByteArray() } }
            finally { if (normalized !== bitmap) normalized.recycle() }
        } finally { bitmap.recycle() }
    }
}
