package ee.renteren.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ee.renteren.shared.Listing

/**
 * The catalog feed: brand header, top categories, banner, results line, a two-column grid of
 * listings and one footer row for loading, error, empty, more or the end of results.
 */
@Composable
fun BrowseScreen(state: CatalogState, t: (String) -> String, modifier: Modifier, model: CatalogViewModel, open: (NativeNavigation.Destination) -> Unit, account: AccountState = AccountState(), favorite: ((Int) -> Unit)? = null) {
    val configuration = state.configuration
    val listView = rememberSaveable { mutableStateOf(model.searchMemory.listView()) }
    LazyVerticalGrid(
        GridCells.Fixed(if (listView.value) 1 else 2),
        modifier.testTag("catalog-feed"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // A configured logo replaces the wordmark (which stays when the logo fails); the
                // brand name shows once configured.
                if (configuration.logoUrl != null) AsyncImage(configuration.logoUrl, configuration.name, Modifier.width(132.dp).height(36.dp), error = painterResource(R.drawable.renteren_wordmark))
                else RenterenWordmark()
                if (state.hasConfiguration) Text(configuration.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = RenterenDesign.ink)
            }
        }
        item(key = "search", span = { GridItemSpan(maxLineSpan) }) { CatalogSearchBar(state, t, model, listView) }
        if (configuration.showCategories) item(key = "categories", span = { GridItemSpan(maxLineSpan) }) {
            WebsiteCategories(state.categories.filter { it.parentId == 0 }) { model.search(state.query.copy(category = it.id, facets = "{}")) }
        }
        configuration.banner?.let { banner -> item(key = "banner", span = { GridItemSpan(maxLineSpan) }) { ConfiguredBanner(banner, t, open) } }
        if (state.total != null || state.correction.isNotBlank()) item(key = "results", span = { GridItemSpan(maxLineSpan) }) {
            Column {
                state.total?.let { Text(t("result_count").replace("{n}", "$it"), fontWeight = FontWeight.Bold, color = RenterenDesign.ink) }
                if (state.correction.isNotBlank()) Text(t("correction").replace("{q}", state.correction), color = RenterenDesign.muted)
            }
        }
        items(state.items, key = { it.id }) { item -> ListingCard(item, { AccountCopy.text(state.language, it) }, open = { model.open(item.id) }, favorite = favorite, signedIn = account.signedIn, saved = item.id in account.favoriteIds, city = configuration.showCity) }
        item(key = "status", span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                when {
                    state.loading -> CircularProgressIndicator()
                    state.error -> {
                        Text(t("error"), color = MaterialTheme.colorScheme.error)
                        Button(model::retry, Modifier.testTag("catalog-retry")) { Text(t("retry")) }
                    }
                    state.items.isEmpty() -> {
                        Text(t("empty"), style = MaterialTheme.typography.titleMedium)
                        Text(t("empty_hint"), color = RenterenDesign.muted)
                    }
                    state.hasMore -> OutlinedButton(model::more, Modifier.testTag("catalog-more")) { Text(t("more")) }
                    else -> Text(t("search_end"), color = RenterenDesign.muted)
                }
            }
        }
    }
}

/**
 * One listing tile: photo, price (with the old price struck through), title and, when shown, the
 * city. The heart appears only when [favorite] is given; it is filled for a saved listing of a
 * signed-in user.
 */
@Composable
fun ListingCard(item: Listing, t: (String) -> String, modifier: Modifier = Modifier, open: () -> Unit, favorite: ((Int) -> Unit)? = null, signedIn: Boolean = false, saved: Boolean = false, city: Boolean = true) {
    Column(modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = open).testTag("listing-${item.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box {
            AsyncImage(item.images.firstOrNull(), item.title, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(RenterenDesign.canvas), contentScale = ContentScale.Crop)
            if (favorite != null) IconButton({ favorite(item.id) }, Modifier.align(Alignment.TopEnd).testTag("favorite-${item.id}")) {
                val filled = signedIn && saved
                Icon(if (filled) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, t(if (filled) "saved" else "save"), tint = if (filled) RenterenDesign.action else RenterenDesign.ink)
            }
        }
        Text(item.price, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = RenterenDesign.ink)
        if (item.oldPrice.isNotBlank()) Text(item.oldPrice, color = RenterenDesign.muted, textDecoration = TextDecoration.LineThrough, style = MaterialTheme.typography.bodySmall)
        Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis, color = RenterenDesign.ink)
        if (city && item.city.isNotBlank()) Text(item.city, color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
    }
}
