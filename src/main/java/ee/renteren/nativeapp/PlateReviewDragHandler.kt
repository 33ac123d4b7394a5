/*
 * Turns each drag into a rectangle kept in shared state. Drag start sets both corners, each move
 * updates the end corner, and drag end stores the corners as fractions of the input area, then
 * clears them. Cancelling clears the corners without adding a rectangle, and at most 20 rectangles
 * are kept.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/** Lets the user drag out rectangles, stored as fractions (x, y, w, h) of the input area. */
internal class PlateReviewDragHandler(
    private val start: MutableState<Offset?>,
    private val end: MutableState<Offset?>,
    private val rects: MutableState<List<List<Float>>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = {
                start.value = it
                end.value = it
            },
            onDragEnd = {
                val s = start.value
                val e = end.value
                if (s != null && e != null && rects.value.size < 20) {
                    // Dividing by the area size keeps rectangles free of pixel units, e.g. corners
                    // at x 100 and 300 in a 400-wide area give x 0.25, width 0.5.
                    val x = (minOf(s.x, e.x) / size.width).coerceIn(0f, 1f)
                    val y = (minOf(s.y, e.y) / size.height).coerceIn(0f, 1f)
                    // Capping width at 1 - x (height at 1 - y) stops a drag ending outside the
                    // area from reaching past its edge.
                    val w = (abs(s.x - e.x) / size.width).coerceIn(0f, 1f - x)
                    val h = (abs(s.y - e.y) / size.height).coerceIn(0f, 1f - y)
                    // Ignore rectangles too small to be a deliberate selection.
                    if (w >= 0.005f && h >= 0.005f) {
                        rects.value = rects.value + listOf(listOf(x, y, w, h))
                    }
                }
                start.value = null
                end.value = null
            },
            onDragCancel = {
                start.value = null
                end.value = null
            },
        ) { change, _ ->
            end.value = change.position
            change.consume()
        }
    }
}
