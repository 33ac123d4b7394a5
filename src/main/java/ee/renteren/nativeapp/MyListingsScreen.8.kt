package ee.renteren.nativeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Card for one of the user's own listings. In grid mode the photo sits above
 * the content; otherwise a small square photo sits beside it.
 */
@Composable
internal fun OwnListingCard(
    row: OwnListing,
    grid: Boolean,
    language: String,
    enabled: Boolean,
    selecting: Boolean,
    selected: Boolean,
    select: () -> Unit,
    open: () -> Unit,
    action: (String) -> Unit
) {
    // Keyed on language so the lookup lambda is rebuilt only when the language changes, not on
    // every recomposition.
    val t: (String) -> String = remember(language) { { MyListingsCopy.text(language, it) } }
    // Whether the card's overflow menu is open; reset when the card shows another listing.
    val menu = remember(row.id) { mutableStateOf(false) }

    // Accent and background tint by listing status.
    val tone = when (row.status) {
        0, 5 -> Color(0xFF8C5A0A)
        1 -> RenterenDesign.success
        4 -> Color(0xFFB3261E)
        else -> RenterenDesign.muted
    }
    // Uses the same status groups as tone, so the tint and accent stay matched; change both
    // together.
    val surface = when (row.status) {
        0, 5 -> Color(0xFFFFF5DE)
        1 -> Color(0xFFEEF8F2)
        4 -> Color(0xFFFFEDEC)
        else -> RenterenDesign.canvas
    }

    Surface(
        modifier = Modifier.fillMaxWidth().testTag("my-card-" + row.id),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) RenterenDesign.action else RenterenDesign.line
        )
    ) {
        if (grid) {
            Column {
                // Height follows width at 1.4:1, e.g. a 280dp wide card gets a 200dp tall photo.
                ownListingCardPhoto(
                    enabled, open, row, t, selecting, selected, select,
                    Modifier.fillMaxWidth().aspectRatio(1.4f)
                )
                ownListingCardContent(
                    row, surface, tone, enabled, open, grid, action, t, menu,
                    Modifier.fillMaxWidth()
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Padding comes before size, so the 88dp square sits 8dp in from the start edge,
                // and clip after size rounds only the photo.
                ownListingCardPhoto(
                    enabled, open, row, t, selecting, selected, select,
                    Modifier.padding(start = 8.dp).size(88.dp).clip(RoundedCornerShape(10.dp))
                )
                // weight is only available inside this Row; it gives the content whatever width
                // the photo leaves.
                ownListingCardContent(
                    row, surface, tone, enabled, open, grid, action, t, menu,
                    Modifier.weight(1f)
                )
            }
        }
    }
}
