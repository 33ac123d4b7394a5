package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The favorites tab: the saved listings, two to a row, with paging, error and retry, and the empty
 * text. A guest sees the hint and a sign-in button instead.
 */
@Composable
fun FavoritesScreen(state: AccountState, language: String, modifier: Modifier, model: AccountViewModel, open: (Int) -> Unit, favorite: (Int) -> Unit, login: () -> Unit) {
    val a: (String) -> String = { key -> AccountCopy.text(language, key) }
    // Reloaded each time the tab is shown to a signed-in user, so hearts set elsewhere are listed.
    LaunchedEffect(state.signedIn) { if (state.signedIn) model.loadFavorites() }
    LazyVerticalGrid(
        GridCells.Fixed(2),
        modifier.testTag("favorites"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title", span = { GridItemSpan(maxLineSpan) }) {
            Text(a("favorites"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = RenterenDesign.ink)
        }
        if (state.signedIn) {
            // A failed toggle, such as a full list (favorites_limit), shows its text above the list.
            state.error?.let { error -> item(key = "error", span = { GridItemSpan(maxLineSpan) }) { Text(a(error), Modifier.testTag("favorites-error"), color = MaterialTheme.colorScheme.error) } }
            items(state.favorites, key = { it.id }) { item ->
                ListingCard(item, a, open = { open(item.id) }, favorite = favorite, signedIn = true, saved = item.id in state.favoriteIds)
            }
        }
        item(key = "status", span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                when {
                    !state.signedIn -> {
                        Text(a("favorite_hint"), color = RenterenDesign.muted)
                        Button(login, Modifier.testTag("favorites-signin")) { Text(a("signin")) }
                    }
                    state.favoritesLoading -> CircularProgressIndicator()
                    state.favoritesError -> {
                        Text(UiCopy.text(language, "error"), color = MaterialTheme.colorScheme.error)
                        Button({ model.loadFavorites() }, Modifier.testTag("favorites-retry")) { Text(UiCopy.text(language, "retry")) }
                    }
                    state.favorites.isEmpty() -> {
                        Text(a("favorite_empty"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("favorites-empty"))
                        Text(a("favorite_hint"), color = RenterenDesign.muted)
                    }
                    state.hasMore -> OutlinedButton({ model.loadFavorites(true) }, Modifier.testTag("favorites-more")) { Text(UiCopy.text(language, "more")) }
                }
            }
        }
    }
}
