/*
 * Passes the application's content resolver and the URI to ProfileAvatar.jpeg and returns the
 * bytes it produces.
 */
package ee.renteren.nativeapp

import android.app.Application
import android.net.Uri

internal fun AccountViewModel.jpegAvatar(uri: Uri): ByteArray = ProfileAvatar.jpeg(getApplication<Application>().contentResolver, uri)
