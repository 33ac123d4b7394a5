/*
 * Renders one review candidate as a composable card: an optional thumbnail, the peer name, the
 * title and the order number, then a full-width button that starts a review. The class itself is
 * the composable, so callers invoke it like a lambda. The button reads the shared ReviewState on
 * each recomposition. A click goes through ReviewCreateAction to session.compose.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class ReviewCandidateRow(
  private val session: ReviewSession,
  private val candidate: ReviewCandidate,
  private val t: (String) -> String,
  private val state: State<ReviewState>,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // An empty image string drops the thumbnail, so the text column starts at the row's left
        // edge.
        if (candidate.image.isNotEmpty()) {
          AsyncImage(
            model = candidate.image,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            contentScale = ContentScale.Crop,
          )
        }
        // weight(1f) gives this column all width left after the 56 dp image and 12 dp gap, so long
        // titles wrap inside the row.
        Column(modifier = Modifier.weight(1f)) {
          Text(candidate.peer, fontWeight = FontWeight.SemiBold)
          Text(candidate.title, style = MaterialTheme.typography.bodyMedium)
          // The order line shows only for a non-empty order, as the translated label plus '#' and
          // the value.
          if (candidate.order.isNotEmpty()) {
            Text(
              "${t("order")} #${candidate.order}",
              color = RenterenDesign.muted,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
      }
      OutlinedButton(
        onClick = remember(session, candidate) { ReviewCreateAction(session, candidate) },
        enabled = state.value.canCreate && !state.value.pending && !state.value.busy,
        modifier = Modifier
          .fillMaxWidth()
          .testTag("review-create-${candidate.listingId}"),
      ) {
        ReviewCreateLabel(t)
      }
    }
  }
}

/** Opens the write form for this candidate. */
private class ReviewCreateAction(
  private val session: ReviewSession,
  private val candidate: ReviewCandidate,
) : () -> Unit {
  override fun invoke() = session.compose(candidate)
}

@Composable
private fun ReviewCreateLabel(t: (String) -> String) {
  Text(t("create"))
}
