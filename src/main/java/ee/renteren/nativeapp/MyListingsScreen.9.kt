package ee.renteren.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Card of an own listing; its photo area shows the image or a placeholder icon,
// and the publish selection checkbox.
@Composable
private fun OwnListingCard(
    row: OwnListing,
    t: (String) -> String,
    selecting: Boolean,
    selected: Boolean,
    select: () -> Unit,
    enabled: Boolean,
    open: () -> Unit,
    onAction: (OwnListing, String) -> Unit,
) {
    @Composable
    fun photo(modifier: Modifier) {
        // When enabled is false, both opening and the checkbox are disabled.
        Box(
            modifier = modifier
                .background(RenterenDesign.canvas)
                .clickable(enabled = enabled) { open() },
            contentAlignment = Alignment.Center,
        ) {
            // A blank or whitespace-only image falls back to the placeholder instead of reaching
            // AsyncImage.
            if (row.image.isNotBlank()) {
                AsyncImage(
                    model = row.image, contentDescription = row.title,
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                )
            } else {
                Icon(
                    Icons.Outlined.Image, contentDescription = t("noPhoto"),
                    tint = RenterenDesign.muted, modifier = Modifier.size(30.dp),
                )
            }
            // Selection checkbox (top-left) when selecting and 'publish' is available.
            if (selecting && row.actions.contains("publish")) {
                // The box ignores the new checked value and calls select(), so its state comes
                // only from selected. It appears only for rows offering "publish". The test tag
                // includes row.id, so ids should be unique on screen.
                Checkbox(
                    checked = selected,
                    onCheckedChange = { select() },
                    enabled = enabled,
                    modifier = Modifier.align(Alignment.TopStart)
                        .background(Color.White.copy(alpha = 0.95f), RoundedCornerShape(10.dp))
                        .testTag("my-check-${row.id}"),
                )
            }
        }
    }

    // Clipping before background rounds the surface and also cuts the photo's corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(RenterenDesign.surface),
    ) {
        // Crop fills this fixed 152dp band without stretching the image.
        photo(Modifier.fillMaxWidth().height(152.dp))
    }
}
