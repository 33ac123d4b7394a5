/*
 * Renders a shopping cart from a CartSession's state flow, which is collected with lifecycle
 * awareness, and looks up every label through ChatCopy for the given language. A header row holds
 * the title and a refresh button that calls session.load. Below it come a progress bar while busy,
 * any error message, and a lazy list of item cards built by CartItemContent. CartItemContent also
 * receives the listing and checkout callbacks and the session. A goods total row appears only when
 * at least one item is available.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun CartScreen(
    session: CartSession,
    language: String,
    modifier: Modifier = Modifier,
    listing: (Int) -> Unit = {},
    checkout: (Int) -> Unit = {},
) {
    val state by session.state.collectAsStateWithLifecycle()
    // The lookup lambda is remembered per language, so recompositions reuse one function instance
    // until the language changes.
    val t = remember(language) { { key: String -> ChatCopy.text(language, key) } }
    // Reload when the session or language changes, unless a load is already running
    LaunchedEffect(session, language) { if (!state.busy) session.load() }
    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                t("cart"),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Disabling the button while busy stops it from starting another load during one that
            // is already running.
            IconButton(
                onClick = session::load,
                enabled = !state.busy,
            ) { Icon(Icons.Outlined.Refresh, t("refresh")) }
        }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The error value is treated as a copy key and passed through t like any other label.
        state.error?.let {
            Text(
                t(it),
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        LazyColumn(
            Modifier.weight(1f).testTag("native-cart"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null cart shows neither this message nor any rows, because null?.isEmpty() == true
            // is false; only a loaded, empty cart shows it.
            if (state.cart?.items?.isEmpty() == true) {
                item { Text(t("cart_empty")) }
            }
            if (state.cart?.overflow == true) item { Text(t("cart_limit")) }
            val items = state.cart?.items ?: emptyList()
            // Keying by id keeps each card's remembered state with its item when the list changes.
            items(items, key = { it.id }) { item ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    // CartItemContent returns content that is invoked here with the card's
                    // ColumnScope as receiver.
                    CartItemContent(
                        item = item,
                        t = t,
                        checkout = checkout,
                        language = language,
                        listing = listing,
                        session = session,
                        state = rememberUpdatedState(state),
                    ).invoke(this)
                }
            }
        }
        // This check is true only for a non-null cart, which the !! on total relies on. For
        // example, a cart of two unavailable items shows no total row.
        if (state.cart?.items?.any { it.available } == true) {
            Row(
                Modifier.fillMaxWidth().padding(20.dp),
            ) {
                Text(t("goods"), Modifier.weight(1f))
                Text(
                    chatMoney(state.cart!!.total, language),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
