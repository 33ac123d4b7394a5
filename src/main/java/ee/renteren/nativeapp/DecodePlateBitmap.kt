package ee.renteren.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decodes the photo [bytes] shown in the plate review to an Android [Bitmap]; null when they can't be decoded. */
fun decodePlateBitmap(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
