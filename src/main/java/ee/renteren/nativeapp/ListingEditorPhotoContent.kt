/*
 * Renders one photo entry in the listing editor: a 200 dp preview, the photo's 1-based position,
 * and buttons that move it one step back or forward or remove it through the session. When the
 * photo is flagged for review, it also shows a full-width button that stores the photo in the
 * shared reviewPhoto state. Every control is disabled while the editor state is busy. Click
 * handlers come from the top-level factory functions below and are remembered per session and
 * photo, so recomposition reuses the same lambda.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of one photo entry: preview, position and reorder/remove controls, plus the review action.
class ListingEditorPhotoContent(
    private val photo: EditorPhoto,
    private val session: ListingEditorSession,
    private val editorState: State<EditorState>,
    private val translate: (String) -> String,
    private val reviewPhoto: MutableState<EditorPhoto?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            EditorImage(photo = photo, session = session, modifier = Modifier.fillMaxWidth().height(200.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Position is the index in the current photo list plus one, so the third photo
                // (index 2) shows 3. A photo missing from the list gives index -1 and shows 0.
                // Weight 1f makes the number fill the spare width, which pushes the buttons to the
                // row's end.
                Text(text = (editorState.value.photos.indexOf(photo) + 1).toString(), modifier = Modifier.weight(1f))
                // Enabled unless the editor is busy or this photo is already first.
                IconButton(
                    onClick = remember(session, photo) { MovePhotoUp(session, photo) },
                    enabled = !editorState.value.busy && editorState.value.photos.first() != photo,
                    content = MoveUpIcon(translate)
                )
                // Enabled unless the editor is busy or this photo is already last.
                IconButton(
                    onClick = remember(session, photo) { MovePhotoDown(session, photo) },
                    enabled = !editorState.value.busy && editorState.value.photos.last() != photo,
                    content = MoveDownIcon(translate)
                )
                // Removal is allowed from any position, but not while the editor is busy.
                IconButton(
                    onClick = remember(session, photo) { RemovePhoto(session, photo) },
                    enabled = !editorState.value.busy,
                    content = DeleteIcon(translate)
                )
            }
            // The review button exists only for photos whose review flag is set.
            if (photo.review) {
                OutlinedButton(
                    onClick = remember(photo) { OpenPlateReview(photo, reviewPhoto) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !editorState.value.busy,
                    content = PlateReviewLabel(translate)
                )
            }
        }
    }
}

/**
 * Passes the photo's id with offset -1 to session.movePhoto, which is the same call MovePhotoDown
 * makes with +1.
 */
internal fun MovePhotoUp(session: ListingEditorSession, photo: EditorPhoto): () -> Unit = { session.movePhoto(photo.id, -1) }

internal fun MovePhotoDown(session: ListingEditorSession, photo: EditorPhoto): () -> Unit = { session.movePhoto(photo.id, 1) }

internal fun RemovePhoto(session: ListingEditorSession, photo: EditorPhoto): () -> Unit = { session.removePhoto(photo.id) }

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and its content description is the
 * translation of the key "left".
 */
internal fun MoveUpIcon(translate: (String) -> String): @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, translate("left")) }

internal fun MoveDownIcon(translate: (String) -> String): @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowForward, translate("right")) }

internal fun DeleteIcon(translate: (String) -> String): @Composable () -> Unit = { Icon(Icons.Outlined.DeleteOutline, translate("remove")) }

// Opens the plate review of this photo.
internal fun OpenPlateReview(photo: EditorPhoto, reviewPhoto: MutableState<EditorPhoto?>): () -> Unit = { reviewPhoto.value = photo }

/**
 * The lambda has a RowScope receiver because OutlinedButton lays out its content in a Row.
 */
internal fun PlateReviewLabel(translate: (String) -> String): @Composable RowScope.() -> Unit = { Text(translate("plate_review_required")) }
