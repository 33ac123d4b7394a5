/*
 * Shows the listing held in CatalogState.detail as a scrolling page, with loading, gone and error
 * rows placed before the content and all content skipped while no listing is loaded. Each section
 * and button is added only when the listing has the data for it, and cart, favourite, write and
 * shop also need their handler. Back, retry and seller taps go to CatalogViewModel, while call,
 * cart, write and shop taps go to the caller's handlers. ListingPhotos pages through the images
 * and opens one over the whole screen, and ListingSection and ListingRows give the text sections a
 * shared layout.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import ee.renteren.shared.Listing
import ee.renteren.shared.ListingProperty
import kotlinx.coroutines.launch

/**
 * The listing page opened from the feed: photos, price, title, purchase and call, description,
 * properties, rental terms, location, publishing date and seller. The menu button opens the
 * listing actions through [LocalListingMenu]; [contacts] opens them straight at the phone number.
 * Cart, favourites, writing to the seller and the seller's shop show only when their handlers are given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListingScreen(
    state: CatalogState,
    modifier: Modifier,
    model: CatalogViewModel,
    contacts: (Listing) -> Unit,
    addToCart: ((Listing) -> Unit)? = null,
    favorite: ((Int) -> Unit)? = null,
    saved: Boolean = false,
    write: ((Listing) -> Unit)? = null,
    shop: ((Int) -> Unit)? = null,
) {
    val language = state.language
    // Labels come from CatalogFeatureCopy, while a few strings use UiCopy, ChatCopy and ShopCopy
    // in the same language.
    val t: (String) -> String = { CatalogFeatureCopy.text(language, it) }
    // detail is null before a listing loads or after a load fails, and then the top bar shows no
    // actions and the content stops after the status rows.
    val item = state.detail
    Scaffold(
        modifier = modifier.testTag("listing-detail"),
        containerColor = Color.White,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(model::back, Modifier.testTag("listing-back")) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("back")) } },
                actions = {
                    if (item != null) {
                        // The heart is filled and tinted only when saved is true; tapping it
                        // passes the listing id to the handler.
                        if (favorite != null) IconButton({ favorite(item.id) }, Modifier.testTag("listing-favorite")) {
                            Icon(if (saved) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, null, tint = if (saved) RenterenDesign.action else RenterenDesign.ink)
                        }
                        ListingOverflow(item, t)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize().testTag("listing-content"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The progress bar can show above a listing already on screen, since the content below
            // depends only on detail being set.
            if (state.detailLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // A listing the server no longer has is told apart from a failed load, which can be retried.
            if (state.detailGone) item {
                // When the listing is gone, the error row is not shown, even if the error flag is
                // also set.
                Text(UiCopy.text(language, "unavailable"), Modifier.testTag("listing-unavailable"), style = MaterialTheme.typography.titleMedium)
            } else if (state.detailError) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(t("error"), color = MaterialTheme.colorScheme.error)
                    // Retry reopens the selected id through model.open and does nothing when no id
                    // is selected.
                    OutlinedButton({ state.selectedId?.let(model::open) }, Modifier.testTag("listing-retry")) { Text(t("retry")) }
                }
            }
            // Returning here stops adding items, so only the status rows above are shown while no
            // listing is loaded.
            if (item == null) return@LazyColumn
            if (item.images.isNotEmpty()) item { ListingPhotos(item, t) }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each badge is included only when its flag is set; if none are, the badge row
                    // is not shown at all.
                    val badges = listOfNotNull(
                        t("new_condition").takeIf { item.isNew },
                        t("delivery_available").takeIf { item.delivery },
                        t("sold").takeIf { item.completed },
                    )
                    if (badges.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        badges.forEach { badge ->
                            Surface(shape = RoundedCornerShape(8.dp), color = RenterenDesign.pale) {
                                Text(badge, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = RenterenDesign.action, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                    if (item.categoryName.isNotBlank()) Text(item.categoryName, color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                    Text(item.title, Modifier.testTag("listing-title"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = RenterenDesign.ink)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                        // The price text is shown as the server gave it, and an old price, when
                        // present, is struck through beside it.
                        Text(item.price, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = RenterenDesign.ink)
                        if (item.oldPrice.isNotBlank()) Text(item.oldPrice, color = RenterenDesign.muted, textDecoration = TextDecoration.LineThrough)
                    }
                }
            }
            // The purchase button needs both the listing's cart flag and a handler.
            if (item.canAddToCart && addToCart != null) item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button({ addToCart(item) }, Modifier.fillMaxWidth().testTag("listing-cart")) { Text(t("secure_purchase")) }
                    Text(t("purchase_hint"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (write != null) item {
                OutlinedButton({ write(item) }, Modifier.fillMaxWidth().testTag("listing-write")) {
                    Icon(Icons.AutoMirrored.Outlined.Chat, null, Modifier.padding(end = 8.dp)); Text(ChatCopy.text(language, "write"))
                }
            }
            // Calling goes through the contacts handler rather than opening a dialer directly.
            if (item.canCall) item {
                OutlinedButton({ contacts(item) }, Modifier.fillMaxWidth().testTag("listing-call")) {
                    Icon(Icons.Outlined.Call, null, Modifier.padding(end = 8.dp)); Text(t("call"))
                }
            }
            if (item.description.isNotBlank()) item { ListingSection(t("description")) { Text(item.description, color = RenterenDesign.ink) } }
            if (item.properties.isNotEmpty()) item { ListingSection(t("properties")) { ListingRows(item.properties) } }
            if (item.terms.isNotEmpty()) item { ListingSection(t("rental_terms")) { ListingRows(item.terms) } }
            // Blank parts are dropped before joining with ", ", so a listing with only a city
            // shows just the city.
            val place = listOf(item.city, item.address).filter(String::isNotBlank)
            if (place.isNotEmpty()) item { ListingSection(t("location")) { Text(place.joinToString(", ")) } }
            // Tapping the seller summary opens the seller through model.openSeller with the
            // seller's id.
            item.seller?.let { seller -> item { ListingSection(t("seller")) { SellerSummary(seller, language, Modifier.testTag("listing-seller")) { model.openSeller(seller.id) } } } }
            // The shop button needs both a positive shop id and a handler.
            if (item.shopId > 0 && shop != null) item {
                OutlinedButton({ shop(item.shopId) }, Modifier.fillMaxWidth().testTag("listing-shop")) { Text(ShopCopy.text(language, "open_shop")) }
            }
            // The publishing date is formatted by catalogDate for the current language.
            if (item.publishedAt.isNotBlank()) item { Text("${t("published")} ${catalogDate(item.publishedAt, language)}", color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * The photos in a pager with one dot per photo; a dot scrolls to its photo and a tap on the photo
 * opens it over the whole screen.
 */
@Composable
private fun ListingPhotos(item: Listing, t: (String) -> String) {
    // The page count is read from the image list, so the pager follows a listing whose image count
    // changes.
    val pager = rememberPagerState { item.images.size }
    val scope = rememberCoroutineScope()
    // The index of the zoomed photo, or null when none is open, is saved across configuration
    // changes and reset per listing id.
    var zoomed by rememberSaveable(item.id) { mutableStateOf<Int?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Each page crops its image to a 4:3 box, and a tap opens that page full screen.
        HorizontalPager(pager, Modifier.fillMaxWidth().testTag("listing-photos")) { page ->
            AsyncImage(
                item.images[page], t("zoom_photo"),
                Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(16.dp)).background(RenterenDesign.canvas).clickable { zoomed = page },
                contentScale = ContentScale.Crop,
            )
        }
        // Dots show only for more than one photo; the current page's dot uses the action colour.
        if (item.images.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item.images.indices.forEach { index ->
                Box(
                    Modifier.size(10.dp).clip(CircleShape)
                        .background(if (pager.currentPage == index) RenterenDesign.action else RenterenDesign.line)
                        .clickable { scope.launch { scrollToPage(pager, index) } },
                )
            }
        }
    }
    zoomed?.let { index ->
        Dialog({ zoomed = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // Fit shows the whole photo on black, unlike the cropped pager pages.
                AsyncImage(item.images[index], t("photo"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                IconButton({ zoomed = null }, Modifier.align(Alignment.TopEnd)) { Icon(Icons.Outlined.Close, t("close"), tint = Color.White) }
            }
        }
    }
}

/**
 * Every section starts with a divider, then a bold title, then its content.
 */
@Composable
private fun ListingSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = RenterenDesign.line)
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Each property row splits the width in half, with the muted name on the left and the value on the
 * right.
 */
@Composable
private fun ListingRows(rows: List<ListingProperty>) {
    rows.forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(row.name, Modifier.weight(1f), color = RenterenDesign.muted)
            Text(row.value, Modifier.weight(1f), color = RenterenDesign.ink)
        }
    }
}
