/*
 * Joins the catalog view model and the account view model, with the account's sessions for
 * checkout, orders, shops, reviews, chat and the listing editor, into one Scaffold whose content
 * follows a saved tab string. Within the catalog tab, an open listing outranks the shop stack,
 * which outranks a seller page, which outranks the feed. Keyed effects pass data between the two
 * models: the language, the Google sign-in redirect and browser URL, conversations opened by
 * checkout or orders, sign-in requests and support asked for before sign-in. The listing actions,
 * region and help sheets are drawn after the Scaffold, so they cover it.
 */
package ee.renteren.nativeapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ee.renteren.shared.Listing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The app shell: one tab of [NativeNavigation.tabs] at a time over the bottom bar. The catalog tab
 * shows the browse feed, or the listing the feed opened.
 */
@Composable
fun NativeCatalog(googleCallback: String?, acceptGoogleCallback: () -> Unit) {
    // The catalog state supplies the selected listing, the seller, the query, the language and the
    // server configuration that the branches below switch on.
    val model: CatalogViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    val account: AccountViewModel = viewModel()
    // Kept as a State object as well as delegated, so helpers such as saveFavorite and
    // contactSupport read the current account state when they run, not a value captured at
    // composition.
    val accountStates = account.state.collectAsStateWithLifecycle()
    val accountState by accountStates
    val editor by account.listingEditor.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Rebuilt only when the account view model instance changes, so the login screen gets the same
    // reference on every recomposition.
    val onboarding = remember(account) { OpenOnboardingRef(account) }
    // Also runs on first composition, so the account starts with the catalog's language.
    LaunchedEffect(state.language) { account.setLanguage(state.language) }
    // The Google redirect goes to the account once the stored sign-in attempt is restored.
    LaunchedEffect(googleCallback, accountState.restoring) {
        // While the stored attempt is still restoring, the effect does nothing, and it runs again
        // when restoring turns false. For example, a redirect that arrives during restore is
        // handed over once restoring ends, and acceptGoogleCallback then consumes it.
        if (googleCallback != null && !accountState.restoring) {
            account.finishGoogle(googleCallback)
            acceptGoogleCallback()
        }
    }
    LaunchedEffect(accountState.googleUrl) {
        // A null URL means no Google sign-in is waiting to be launched.
        val url = accountState.googleUrl ?: return@LaunchedEffect
        try {
            // googleLaunched is reached only if startActivity returned without throwing.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            account.googleLaunched()
        } catch (_: ActivityNotFoundException) {
            // Without an app for ACTION_VIEW, the attempt is cancelled with a copy key as its
            // reason.
            account.cancelGoogle("google_browser_unavailable")
        }
    }
    // Saved across configuration changes, and the app starts on the catalog tab.
    val tab = rememberSaveable { mutableStateOf("catalog") }
    val checkoutState = account.checkout.state.collectAsStateWithLifecycle()
    val ordersState = account.orders.state.collectAsStateWithLifecycle()
    // A sent checkout or an order's conversation opens in the messages tab; the cart drops the sent row.
    LaunchedEffect(checkoutState.value.conversation) { if (checkoutState.value.conversation != null) account.cart.load(); openConversation(checkoutState, account, model, tab) }
    LaunchedEffect(ordersState.value.conversation) { openConversationFromOrders(ordersState, account, model, tab) }
    // Switches to the catalog tab before opening, so a listing requested from any tab shows there.
    val listing: (Int) -> Unit = { tab.value = "catalog"; model.open(it) }
    // Public shop pages opened on the catalog tab, the last one shown; 0 is the list of shops.
    val shop = rememberSaveable { mutableStateOf(listOf<Int>()) }
    // A shop opened over a listing closes it for the time being; closing the shop opens it again.
    val shopOrigin = rememberSaveable { mutableStateOf(listOf<Int>()) }
    // Each call pushes one origin and one shop, so the two lists stay the same length. For
    // example, with listing 42 open, openShop(7) leaves shopOrigin [42] and shop [7] and closes
    // the listing. With nothing open it pushes 0.
    val openShop: (Int) -> Unit = { shopOrigin.value += model.state.value.selectedId ?: 0; if (model.state.value.selectedId != null) model.back(); shop.value += it; tab.value = "catalog" }
    val shopState by account.shops.state.collectAsStateWithLifecycle()
    // The shop loader reads the latest catalog state through this holder, not the state captured
    // when ShopPublicScreen was composed.
    val catalogState = rememberUpdatedState(state)
    // A text lookup from BrowseCopy in the current language. p below uses ParityCopy.
    val t: (String) -> String = { BrowseCopy.text(state.language, it) }
    val reviewsState = account.reviews.state.collectAsStateWithLifecycle()
    val chatState = account.chat.state.collectAsStateWithLifecycle()
    val p: (String) -> String = { ParityCopy.text(state.language, it) }
    // Created once per composition and shared by the shop loader and the help screen.
    val repository = remember { CatalogRepository() }
    val scope = rememberCoroutineScope()
    val notices = remember { SnackbarHostState() }
    // Guests keep their hidden feed items on the device; signed-in users get theirs from the server.
    val guestPreferences = remember { context.getSharedPreferences("native_preferences", Context.MODE_PRIVATE) }
    // Read once, on first composition. With no stored "guest" entry, the parse starts from an
    // empty JSON object.
    val feed = remember { mutableStateOf(FeedChoices.parse(JSONObject(guestPreferences.getString("guest", null) ?: "{}"))) }
    // The listing whose sheet is open and the section it starts on, "menu" or "contacts". A null
    // value keeps the sheet closed.
    val actions = remember { mutableStateOf<Pair<Listing, String>?>(null) }
    val regionOpen = rememberSaveable { mutableStateOf(false) }
    val helpOpen = rememberSaveable { mutableStateOf(false) }
    val pendingSupport = rememberSaveable { mutableStateOf(false) }
    // A one-shot signal: the effect below clears it right after switching tabs, so it is not
    // saved.
    val loginRequested = remember { mutableStateOf(false) }
    // A sign-in request opens the profile tab, where a guest signs in; support asked for meanwhile
    // opens once signed in.
    LaunchedEffect(loginRequested.value) { if (loginRequested.value) { loginRequested.value = false; tab.value = "profile" } }
    // A guest's heart asks for sign-in; a signed-in user's goes to the account.
    val favorite: (Int) -> Unit = { saveFavorite(account, accountStates, loginRequested, it) }
    // Support asked for as a guest sets pendingSupport. This retries contactSupport once signed
    // in.
    LaunchedEffect(accountState.signedIn) { if (accountState.signedIn && pendingSupport.value) NativeCatalog.contactSupport(model, account, helpOpen, accountStates, tab, pendingSupport, loginRequested) }
    // The configuration is fetched again whenever the app comes back to the foreground.
    LifecycleResumeEffect(model) { model.refreshConfiguration(); onPauseOrDispose {} }
    // Back first leaves an open listing or seller, then returns to the catalog tab; on the feed
    // itself it is left to the system.
    BackHandler(tab.value != "catalog" || state.selectedId != null || state.sellerId != null) {
        // A non-catalog tab returns to the catalog. On the catalog tab, model.back closes the
        // listing or seller.
        if (tab.value != "catalog") tab.value = "catalog" else model.back()
    }
    // Only the orders and reviews sections open a session. Any other section just switches the
    // tab.
    val open: (NativeNavigation.Destination) -> Unit = { tab.value = it.tab; when (it.section) { "orders" -> account.orders.open(); "reviews" -> account.reviews.open() } }
    // The bottom bar ignores any key that is not in NativeNavigation.tabs.
    Scaffold(
        containerColor = Color.White,
        snackbarHost = { SnackbarHost(notices) },
        bottomBar = { WebsiteBottomBar(tab.value, state.configuration.navigationLabels, t) { if (it in NativeNavigation.tabs) tab.value = it } },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // The listing editor, once opened from my listings or a listing, covers the tabs.
        if (editor.active && accountState.signedIn) {
            // Closing the editor lands on the "ads" tab.
            ListingEditorScreen(account.listingEditor, state.categories, state.language, modifier) { tab.value = "ads" }
        } else when (tab.value) {
            "catalog" -> CompositionLocalProvider(LocalListingMenu provides { actions.value = it to "menu" }) {
                when {
                    // A guest's add-to-cart or write action asks for sign-in instead. When signed
                    // in, both switch to the messages tab, where the cart and chat are.
                    state.selectedId != null -> ListingScreen(state, modifier, model, contacts = { actions.value = it to "contacts" }, addToCart = { if (accountState.signedIn) { account.cart.add(it.id); tab.value = "messages" } else loginRequested.value = true }, favorite = favorite, saved = state.selectedId in accountState.favoriteIds,
                        write = { if (accountState.signedIn) { tab.value = "messages"; account.chat.openListing(it.id) } else loginRequested.value = true }, shop = openShop)
                    // Closing pops the last shop and its origin together and reopens the origin
                    // listing if it is above 0. For example, shop [7] with origin [42] closes to
                    // the feed with listing 42 open again.
                    shop.value.isNotEmpty() -> ShopPublicScreen(
                        shop.value.last(), state.language, accountState, modifier, { shop.value = shop.value.dropLast(1); shopOrigin.value.last().takeIf { it > 0 }?.let(model::open); shopOrigin.value = shopOrigin.value.dropLast(1) }, openShop, listing,
                        favorite, { loginRequested.value = true }, account::shopRequest,
                    ) { id, query -> loadShopData(repository, catalogState, id, query) }
                    // Reviews for this seller open on the profile tab, either one review by id or
                    // a new review for the seller.
                    state.sellerId != null -> SellerScreen(
                        state.sellerId!!, state.language, accountState, modifier, model::open, favorite,
                        reviewDetails = { tab.value = "profile"; account.reviews.open(reviewId = it) },
                        writeReview = { tab.value = "profile"; account.reviews.open(peerId = state.sellerId!!) },
                    )
                    // The main feed leaves hidden items out; a search shows everything.
                    else -> Box(modifier) {
                        // Hidden items are filtered only when the query is blank.
                        BrowseScreen(if (state.query.text.isBlank()) state.copy(items = state.items.filterNot(feed.value::hides)) else state, t, Modifier.fillMaxSize(), model, open, accountState, favorite)
                        Row(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                            // Shown only while some feed choice is stored, and the restore runs in
                            // the composition's scope.
                            if (feed.value.values.isNotEmpty()) IconButton({ scope.launch { loadFeedback(account, notices, p, accountStates, guestPreferences, feed) } }, Modifier.testTag("feed-restore")) { Icon(Icons.Outlined.Visibility, p("restore")) }
                            // Opens the region settings sheet drawn after the Scaffold.
                            IconButton({ regionOpen.value = true }, Modifier.testTag("region-open")) { Icon(Icons.Outlined.Language, t("region_settings")) }
                        }
                    }
                }
            }
            // A protected tab asks a guest to sign in, register or recover first.
            in NativeNavigation.protectedTabs if !accountState.signedIn -> when {
                // A started onboarding flow replaces the login screen until it is empty again.
                accountState.onboarding.isNotEmpty() -> OnboardingScreen(accountState, state.language, modifier, account)
                else -> LoginScreen(
                    accountState, state.language, modifier, account::login, account::startGoogle, account::cancelGoogle,
                    "google" in state.configuration.websiteProviders, onboarding, help = { helpOpen.value = true },
                )
            }
            // The messages tab holds the cart above the conversations; an open conversation takes
            // most of the height.
            "messages" -> Column(modifier) {
                // The cart and chat share the height by weight: half each, or one quarter and
                // three quarters while a thread is open.
                CartScreen(account.cart, state.language, Modifier.weight(1f), listing, account.checkout::open)
                ChatScreen(account.chat, state.language, Modifier.weight(if (chatState.value.thread != null) 3f else 1f), listing) { tab.value = "catalog"; model.openSeller(it) }
            }
            "profile" if ordersState.value.active -> OrderScreen(account.orders, state.language, modifier, listing) { peer, item -> account.orders.close(); account.reviews.open(peer, item) }
            "profile" if shopState.active -> ShopWorkspaceScreen(account.shops, state.language, modifier, openShop)
            "profile" if reviewsState.value.active -> ReviewScreen(account.reviews, state.language, modifier) { tab.value = "catalog"; model.open(it) }
            else -> Box(modifier.testTag("tab-${tab.value}")) {
                when {
                    tab.value == "ads" -> MyListingsScreen(
                        account.myListings, state.language, Modifier.fillMaxSize(), { tab.value = "catalog" },
                        account.listingEditor::open, account.listingEditor::begin, listing,
                    ) { tab.value = "messages" }
                    // The trailing callback switches to the profile tab.
                    tab.value == "favorites" -> FavoritesScreen(accountState, state.language, Modifier.fillMaxSize(), account, listing, favorite) { tab.value = "profile" }
                    // Any other tab key that reaches this branch draws nothing inside the tagged
                    // box.
                    tab.value != "profile" -> Unit
                    // A freshly registered account sees profile completion before the hub.
                    accountState.newAccount -> ProfileCompletionScreen(accountState, state.language, Modifier.fillMaxSize(), account)
                    else -> ProfileHubScreen(accountState, state.language, Modifier.fillMaxSize(), account, { tab.value = "favorites" }, listing, messages = { tab.value = "messages" }, help = { helpOpen.value = true }, publicProfile = { tab.value = "catalog"; model.openSeller(it) }, businessSection = account.shops::open)
                }
            }
        }
        // Composed after the tab content on every tab.
        CheckoutScreen(account.checkout, state.language)
    }
    // The edit option depends on the listing's seller matching the signed-in profile id.
    actions.value?.let { (item, initial) ->
        ListingActionsSheet(
            item, state.language, accountState.signedIn, item.sellerId == accountState.profile?.id, close = { actions.value = null }, login = { loginRequested.value = true },
            request = account::listingRequest, hide = { kind -> feedHideAction(kind, item, account, scope, feed, accountStates, guestPreferences, notices, p) },
            seller = { model.openSeller(item.sellerId) }, edit = { account.listingEditor.begin(item.id) }, initial = initial,
        )
    }
    // The language is compared before setRegion runs, so saving depends on the language shown when
    // the sheet opened.
    if (regionOpen.value) RegionSettingsSheet(state.configuration.countries, state.query.country, state.language, close = { regionOpen.value = false }) { language, country ->
        val save = accountState.signedIn && language != state.language
        model.setRegion(language, country)
        regionOpen.value = false
        // A signed-in user's new language is also saved to the profile.
        if (save) scope.launch {
            // Cancellation is rethrown so the coroutine ends normally. Any other failure shows the
            // error snackbar.
            try { account.saveLanguage(language); notices.showSnackbar(p("saved_language")) }
            catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { notices.showSnackbar(p("action_error")) }
        }
    }
    // Contacting support goes through the same contactSupport call as the sign-in effect above.
    if (helpOpen.value) HelpScreen(state.language, accountState.signedIn, close = { helpOpen.value = false }, load = repository::help,
        contact = { NativeCatalog.contactSupport(model, account, helpOpen, accountStates, tab, pendingSupport, loginRequested) })
}
