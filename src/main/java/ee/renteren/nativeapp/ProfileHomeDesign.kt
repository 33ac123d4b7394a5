/*
 * Composables for a profile home screen: a square avatar cut from the wordmark image, and a
 * preview section showing up to two listings. ProfilePreview draws a title row with an "all"
 * action, then hands each listing to ListingTile, which binds the open and favorite callbacks to
 * that listing's id.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ee.renteren.shared.Listing

@Composable
fun RenterenAvatar(modifier: Modifier = Modifier) {
    val wordmark = ImageBitmap.imageResource(R.drawable.renteren_wordmark)
    Canvas(modifier) {
        // Only the square leading part of the wordmark is drawn, stretched over the canvas.
        val side = wordmark.height
        // The source offset defaults to zero, so the crop starts at the left edge; for example, a
        // 300×60 wordmark gives a 60×60 square.
        drawImage(
            wordmark,
            srcSize = IntSize(side, side),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
        )
    }
}

@Composable
fun ProfilePreview(
    title: String,
    ads: List<Listing>,
    state: AccountState,
    language: String,
    all: () -> Unit,
    open: (Int) -> Unit,
    favorite: (Int) -> Unit,
) {
    // Keeps a 12dp gap between the header row and the tile row.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the title fill all width the button leaves, which pushes the button
            // to the end.
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            TextButton(all) { Text(CatalogFeatureCopy.text(language, "all")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Only the first two listings are shown; an empty list leaves the row blank.
            ads.take(2).forEach { ad ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ListingTile(
                        ad,
                        { key -> CatalogFeatureCopy.text(language, key) },
                        { open(ad.id) },
                        state,
                        { key -> AccountCopy.text(language, key) },
                        { favorite(ad.id) },
                    )
                }
            }
            // With a single listing, this spacer fills the other half, so that tile stays half
            // width instead of filling the whole row.
            if (ads.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * A listing card with its callbacks bound to one listing; the heart is filled for a saved listing of
 * a signed-in user.
 */
@Composable
fun ListingTile(item: Listing, t: (String) -> String, open: () -> Unit, state: AccountState, a: (String) -> String, favorite: () -> Unit) =
    ListingCard(item, a, open = open, favorite = { favorite() }, signedIn = state.signedIn, saved = item.id in state.favoriteIds)
