/*
 * Change callback that writes each new photo string into the shared mutable state.
 */
package ee.renteren.nativeapp

import androidx.compose.runtime.MutableState

internal class ReviewPhotoChange(
  private val photoState: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    photoState.value = it
  }
}
