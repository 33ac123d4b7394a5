/*
 * Recycles the bitmap held in the shared state when the Compose effect that returned this is
 * disposed.
 */
package ee.renteren.nativeapp

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlateBitmapDisposable(private val bitmapState: MutableState<Bitmap?>) :
    DisposableEffectResult {
    override fun dispose() {
        bitmapState.value?.recycle()
    }
}
