/*
 * Renders a seller's public page in Compose as a two-column grid driven by the state collected
 * from SellerViewModel. The grid shows a header with the seller summary and section tabs, then
 * content for the chosen section: listing search, filters and cards, reviews, or profile facts. A
 * status row always comes last. The screen starts the model for the given id and language and
 * forwards tab, search, filter, sort, retry and paging actions to it, then redraws from the state
 * that comes back. SellerAvatar and SellerSummary are reusable pieces, and ReviewCard renders each
 * review row.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import ee.renteren.shared.PublicSeller
import ee.renteren.shared.SearchQuery
import java.util.Locale

/**
 * Uses the brand drawable when the avatar is null or blank, and also as the error painter when the
 * remote image fails to load. Only the remote-image branch is clipped to a circle.
 */
@Composable fun SellerAvatar(seller: PublicSeller, modifier: Modifier = Modifier) {
    if (seller.avatar.isNullOrBlank()) Image(painterResource(R.drawable.brand_mark), null, modifier)
    else AsyncImage(seller.avatar, null, modifier.clip(CircleShape), error = painterResource(R.drawable.brand_mark), contentScale = ContentScale.Crop)
}
/**
 * When open is null, the row is not clickable and shows no chevron. Passing a callback makes the
 * whole row a tap target and adds the trailing chevron.
 */
@Composable fun SellerSummary(seller: PublicSeller, language: String, modifier: Modifier = Modifier, open: (() -> Unit)? = null) {
    val t: (String) -> String = { CatalogFeatureCopy.text(language, it) }
    // clickable is added before padding, so the 12dp vertical padding is inside the tap area.
    Row(modifier.then(if (open == null) Modifier else Modifier.clickable(onClick = open)).padding(vertical = 12.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        SellerAvatar(seller, Modifier.size(58.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank name falls back to the localized "seller" label.
            Text(seller.name.ifBlank { t("seller") }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // With zero reviews, the no-reviews text replaces a meaningless 0.0. Otherwise the
            // rating is formatted to one decimal in the language's locale. For example, language
            // "et", rating 4.26 and 12 reviews give "4,3 · 12" followed by the reviews label.
            Text(if (seller.reviews == 0) t("no_reviews") else "${String.format(Locale.forLanguageTag(language), "%.1f", seller.rating)} · ${seller.reviews} ${t("reviews")}", color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
            if (seller.verified) Text(t("verified"), color = RenterenDesign.action, style = MaterialTheme.typography.bodySmall)
        }
        if (open != null) Icon(Icons.Outlined.ChevronRight, null)
    }
}
/**
 * The viewModel key "seller-$id" gives each seller id its own model instance within the owner.
 * When reviewDetails or writeReview is null, review rows are not tappable and no write button
 * appears.
 */
@Composable fun SellerScreen(id: Int, language: String, account: AccountState, modifier: Modifier, openListing: (Int) -> Unit, favorite: (Int) -> Unit, model: SellerViewModel = viewModel(key = "seller-$id"), reviewDetails: ((Int) -> Unit)? = null, writeReview: (() -> Unit)? = null) {
    val state by model.state.collectAsStateWithLifecycle()
    val t: (String) -> String = { CatalogFeatureCopy.text(language, it) }
    val a: (String) -> String = { AccountCopy.text(language, it) }
    // Calls model.start on first composition and again whenever id or language changes.
    LaunchedEffect(id, language) { model.start(id, language) }
    // Keyed on id and section, so switching tab or seller reseeds the field from the current query
    // text. Unsubmitted typing survives recreation but is dropped on a tab change.
    var search by rememberSaveable(id, state.section) { mutableStateOf(state.query.text) }
    val data = state.data
    val grid = rememberLazyGridState()
    // A change to either the section or the query identity produces a new key, which lets the
    // scroll effect below fire again.
    val positionKey = state.section + SearchMemory.identity(state.query)
    // Saved across recreation, so returning with the same section and query does not jump back to
    // the top.
    var scrolledFor by rememberSaveable { mutableStateOf("") }
    // Scroll back to the top once per section and query, after that page has loaded.
    LaunchedEffect(positionKey, state.loading, data != null) {
        // The effect also re-runs when loading finishes or data appears. The scrolledFor check
        // limits it to one scroll per key, so later reloads under the same key, such as loading
        // more, keep the scroll position.
        if (!state.loading && data != null && scrolledFor != positionKey) { grid.requestScrollToItem(0); scrolledFor = positionKey }
    }
    LazyVerticalGrid(
        GridCells.Fixed(2),
        modifier.testTag("seller-screen"),
        grid,
        PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Without data, the grid holds only the status row.
        if (data != null) {
            item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    SellerSummary(data.seller, language)
                    LazyRow(Modifier.testTag("seller-tabs"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each tab id serves as the copy key and as the section value compared in
                        // the branches below.
                        items(listOf("active", "sold", "reviews", "about")) { section ->
                            RenterenFilterChip(section == state.section, { model.select(section) }, { Text(t(section)) })
                        }
                    }
                }
            }
        }
        // Search, filters and cards appear only on the two listing sections. The fixed keys keep
        // these rows stable across recompositions.
        if (state.section in listOf("active", "sold") && data != null) {
            item(key = "search", span = { GridItemSpan(maxLineSpan) }) {
                // Input is capped at 120 characters and trimmed only on submit. The icon and the
                // keyboard action both send a copy of the current query with only the text
                // replaced, so the category and sort carry over.
                OutlinedTextField(search, { search = it.take(120) }, Modifier.fillMaxWidth().testTag("seller-search"), label = { Text(t("seller_search")) }, trailingIcon = { IconButton({ model.search(state.query.copy(text = search.trim())) }) { Icon(Icons.Outlined.Search, t("search")) } }, singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { model.search(state.query.copy(text = search.trim())) }))
            }
            item(key = "filters", span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Category 0 is what the "all" chip selects, and it is highlighted when
                        // the query holds 0.
                        item { RenterenFilterChip(state.query.category == 0, { model.search(state.query.copy(category = 0)) }, { Text(t("all")) }) }
                        // Keyed by category id. Picking a category keeps the current text and
                        // sort.
                        items(data.categories, key = { it.id }) { category ->
                            RenterenFilterChip(state.query.category == category.id, { model.search(state.query.copy(category = category.id)) }, { Text(category.name) })
                        }
                    }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(listOf("newest", "price_asc", "price_desc")) { sort ->
                            RenterenFilterChip(state.query.sort == sort, { model.search(state.query.copy(sort = sort)) }, { Text(t(sort)) })
                        }
                    }
                    // Shows the total reported with the data, not the number of cards loaded so
                    // far.
                    Text("${t("results")}: ${data.total}", color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // One card fills each cell. The "ad-" prefix keeps listing keys apart from "review-"
            // keys and from the fixed header keys. saved is derived from the account's favorite
            // ids.
            items(data.items, key = { "ad-${it.id}" }) { listing -> ListingCard(listing, a, open = { openListing(listing.id) }, favorite = favorite, signedIn = account.signedIn, saved = listing.id in account.favoriteIds) }
        }
        // The write button needs the reviews tab, loaded data, a signed-in user and a callback.
        // The next line adds one more condition.
        if (state.section == "reviews" && data != null && account.signedIn && writeReview != null) {
            // A profile id equal to the seller id hides the button. A null profile compares
            // unequal, so the button stays shown.
            if (account.profile?.id != id) item(span = { GridItemSpan(maxLineSpan) }) {
                OutlinedButton(writeReview, Modifier.fillMaxWidth().testTag("seller-write-review")) { Text(ReviewCopy.text(language, "create")) }
            }
        }
        if (state.section == "reviews" && data != null) {
            // Each review spans both columns, unlike the listing cards.
            items(data.reviews, key = { "review-${it.id}" }, span = { GridItemSpan(maxLineSpan) }) { review -> ReviewCard(review, language, account, reviewDetails, t) }
        }
        if (state.section == "about" && data != null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(data.seller.name, style = MaterialTheme.typography.titleLarge)
                    // The since and city lines are skipped when blank.
                    if (data.seller.since.isNotBlank()) Text("${t("since")} ${catalogDate(data.seller.since, language)}")
                    if (data.seller.city.isNotBlank()) Text(data.seller.city)
                    if (data.seller.verified) Text(t("verified"), color = RenterenDesign.action)
                }
            }
        }
        // The branches below are checked in order, so loading beats unavailable, error, the more
        // button and the empty text. For example, while loading with hasMore true, only the
        // spinner shows.
        item(key = "status", span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The empty message needs total 0 and a section other than "about". The reviews
                // tab shows "no_reviews", and the listing tabs show "empty".
                if (state.loading) CircularProgressIndicator()
                else if (state.unavailable) Text(t("seller_unavailable"))
                else if (state.error) { Text(t("error")); OutlinedButton({ model.retry() }) { Text(t("retry")) } }
                else if (data?.hasMore == true) OutlinedButton({ model.loadMore() }, Modifier.fillMaxWidth().testTag("seller-more")) { Text(t("more")) }
                else if (state.section != "about" && data?.total == 0) Text(t(if (state.section == "reviews") "no_reviews" else "empty"))
            }
        }
    }
}
/**
 * One public review: author, stars, date and text. With [reviewDetails] given, a signed-in user
 * opens the review's thread by tapping it.
 */
@Composable fun ReviewCard(review: PublicReview, language: String, account: AccountState, reviewDetails: ((Int) -> Unit)?, t: (String) -> String) {
    // Tapping works only when a callback exists and the user is signed in. Otherwise open is null
    // and the column gets no clickable.
    val open = reviewDetails?.takeIf { account.signedIn }
    Column(Modifier.fillMaxWidth().then(if (open == null) Modifier else Modifier.clickable { open(review.id) }).padding(vertical = 8.dp).testTag("review-${review.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(review.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            if (review.date.isNotBlank()) Text(catalogDate(review.date, language), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
        }
        // The rating is clamped to 0..5 so repeat never receives a negative count. A rating of 3
        // gives "★★★☆☆", and a rating of 7 gives five filled stars.
        Text("★".repeat(review.rating.coerceIn(0, 5)) + "☆".repeat(5 - review.rating.coerceIn(0, 5)), color = RenterenDesign.action)
        if (review.text.isNotBlank()) Text(review.text, style = MaterialTheme.typography.bodyMedium)
    }
}
