package ee.renteren.nativeapp

import android.content.Context
import android.net.Uri

/** JPEG bytes for [uri] from the content resolver. */
fun readPhotoBytes(context: Context, uri: Uri): ByteArray =
    ListingPhoto.jpeg(context.contentResolver, uri)
