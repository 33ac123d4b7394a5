/*
 * Renders one cart entry as a card body: an optional thumbnail, a title button that opens the
 * listing, a delete button, a quantity stepper with the line total and, when allowed, a request
 * button. CartItemContent reads state.value.busy on each composition, so every action control is
 * disabled while the cart is busy. Clicks go through small top-level factories that capture the
 * item and call session.remove, session.change, listing or checkout. Each handler is remembered
 * with the item as a key, so a new item value rebuilds the handler instead of keeping an old
 * quantity.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Holds everything one row needs; t maps a key such as "remove" to the shown text, and language
 * picks the money format and the request label.
 */
internal class CartItemContent(
    private val item: CartItem,
    private val t: (String) -> String,
    private val checkout: (Int) -> Unit,
    private val listing: (Int) -> Unit,
    private val session: CartSession,
    private val state: State<CartState>,
    private val language: String,
) {
    /**
     * Builds the whole row on each call; reading state.value here makes changes to the busy flag
     * recompose the row and re-evaluate every enabled flag.
     */
    @Composable
    operator fun invoke(outlinedCardScope: ColumnScope) {
        Column(
            modifier =
                Modifier.padding(14.dp),
            verticalArrangement =
                Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With an empty image string no thumbnail is drawn, and the title button starts
                // the row.
                if (item.image.isNotEmpty()) {
                    AsyncImage(
                        model = item.image,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Keyed on listing and item, so a new item or callback yields a new handler and a
                // stable one is reused across recompositions.
                val openListing =
                    remember(listing, item) {
                        ListingClickHandler(
                            listing = listing,
                            item = item,
                        )
                    }
                TextButton(
                    onClick = openListing,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(0.dp),
                    content =
                        ItemNameContent(
                            item = item,
                        ),
                )
                // Rebuilt when the session or item changes, so removal always receives the current
                // item value.
                val removeItem =
                    remember(session, item) {
                        RemoveItemClick(
                            session = session,
                            item = item,
                        )
                    }
                IconButton(
                    onClick = removeItem,
                    enabled = !state.value.busy,
                    content = IconContent(t),
                )
            }
            // Unavailable items get an error-coloured notice, and the stepper and total below are
            // disabled or hidden.
            if (!item.available) {
                Text(
                    text = t("unavailable"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The item key matters here: the handler computes the new quantity from the
                // captured item, e.g. quantity 3 sends change(item, 2), and a stale item would
                // resend an old value.
                val decrease =
                    remember(session, item) {
                        DecrementClick(
                            session = session,
                            item = item,
                        )
                    }
                // Enabled only above 1, so the stepper never goes below 1; taking an item out goes
                // through the delete button.
                OutlinedIconButton(
                    onClick = decrease,
                    enabled = !state.value.busy && item.available && item.quantity > 1,
                    content = minusIconContent,
                )
                Text(
                    text = item.quantity.toString(),
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // Like the decrease handler, quantity 5 sends change(item, 6), which relies on the
                // item key to stay current.
                val increase =
                    remember(session, item) {
                        IncrementClick(
                            session = session,
                            item = item,
                        )
                    }
                // Enabled only below 100, so 99 can step to 100 and the button then turns off,
                // capping the stepper at 100.
                OutlinedIconButton(
                    onClick = increase,
                    enabled = !state.value.busy && item.available && item.quantity < 100,
                    content = plusIconContent,
                )
                // Takes the free width so the total sits at the row's end.
                Spacer(Modifier.weight(1f))
                // The total is formatted by chatMoney for the current language and is hidden for
                // unavailable items.
                if (item.available) {
                    Text(
                        text = chatMoney(item.total, language),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Only items flagged canRequest get a request button; it passes item.id to checkout,
            // while the title passes listingId to listing.
            if (item.canRequest) {
                val startRequest =
                    remember(checkout, item) {
                        RequestClick(
                            checkout = checkout,
                            item = item,
                        )
                    }
                // The tag carries the item id, e.g. id 7 gives "cart-request-7", so each row's
                // button can be found on its own.
                Button(
                    onClick = startRequest,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTag("cart-request-" + item.id),
                    enabled = !state.value.busy,
                    content =
                        RequestLabel(
                            language = language,
                        ),
                )
            }
        }
    }
}

/**
 * Opens the listing by its listingId, not by the cart item's own id.
 */
private fun ListingClickHandler(listing: (Int) -> Unit, item: CartItem): () -> Unit = { listing(item.listingId) }

/**
 * The weight lets the title take the button's remaining width and start-align even when it is
 * short.
 */
private fun ItemNameContent(item: CartItem): @Composable RowScope.() -> Unit = { Text(item.title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start) }

private fun RemoveItemClick(session: CartSession, item: CartItem): () -> Unit = { session.remove(item) }

/**
 * The delete icon's description comes from the translated "remove" key.
 */
private fun IconContent(t: (String) -> String): @Composable () -> Unit = { Icon(Icons.Outlined.Delete, contentDescription = t("remove")) }

private fun DecrementClick(session: CartSession, item: CartItem): () -> Unit = { session.change(item, item.quantity - 1) }

private fun IncrementClick(session: CartSession, item: CartItem): () -> Unit = { session.change(item, item.quantity + 1) }

private fun RequestClick(checkout: (Int) -> Unit, item: CartItem): () -> Unit = { checkout(item.id) }

/**
 * The label comes from CheckoutCopy under the "start" key for the given language, not from t.
 */
private fun RequestLabel(language: String): @Composable RowScope.() -> Unit = { Text(CheckoutCopy.text(language, "start")) }
