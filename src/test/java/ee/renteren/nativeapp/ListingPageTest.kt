/*
 * Runs the listing page through MainActivity against a StandInBackend, covering: fields and back
 * navigation, the seller's shop, a removed listing, sharing, hiding a seller with undo, and
 * reporting. Each test body goes to launch, which opens the activity in an ActivityScenario and
 * closes it afterwards. Expected values come from the backend's first feed page and listing
 * detail, read with the same CatalogApi the app uses. The menu helper opens a listing, then its
 * actions sheet, whose entries are found by their English ParityCopy text.
 */
package ee.renteren.nativeapp

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import ee.renteren.shared.CatalogApi
import ee.renteren.stubs.StandInBackend
import ee.renteren.stubs.s
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The listing page, its actions sheet and hiding from the feed, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ListingPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = StandInBackend().start()
    private val api = CatalogApi()
    private fun p(key: String) = ParityCopy.text("en", key)

    @Before fun api() { System.setProperty("renteren.api", backend.baseUrl) }
    @After fun close() = backend.close()

    private fun feed() = api.readListings(URL("${backend.baseUrl}listings?lang=en&page=1").readText(), 200).items
    private fun has(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(tag: String) = rule.waitUntil(20_000) { has(tag) }
    /**
     * Checks once, without waiting, whether the feed can scroll to the listing; false means no
     * node with that tag is in the feed right now.
     */
    private fun inFeed(id: Int) = runCatching { rule.onNodeWithTag("catalog-feed").performScrollToNode(hasTestTag("listing-$id")) }.isSuccess
    private fun open(id: Int) {
        rule.waitUntil(20_000) { inFeed(id) }
        rule.onNodeWithTag("listing-$id").performClick()
    }
    private fun menu(id: Int) {
        // The actions menu is tagged per listing and is clicked only after the page's title has
        // appeared.
        open(id); waitFor("listing-title")
        rule.onNodeWithTag("listing-menu-$id").performClick()
    }

    @Test fun listingPageShowsItsFieldsAndBackReturnsToTheFeed() = launch {
        // Picks a listing that has properties, a description and a seller, so every value checked
        // below has something to show.
        val item = feed().first { it.properties.isNotEmpty() && it.description.isNotBlank() && it.seller != null }
        open(item.id); waitFor("listing-title")
        rule.onNodeWithTag("listing-title").assertTextEquals(item.title)
        // Substring matching lets each value pass when the page shows it inside longer text.
        listOf(item.price, item.description, item.properties.first().value, item.seller!!.name, item.city).forEach { text ->
            rule.onNodeWithTag("listing-content").performScrollToNode(hasText(text, substring = true))
        }
        rule.onNodeWithTag("listing-back").performClick()
        waitFor("catalog-feed")
    }

    @Test fun listingOpensItsShopAndBackReturnsToTheListing() = launch { app ->
        // Listing 11 belongs to the seeded shop 1, Liisi Kodu.
        open(11); waitFor("listing-title")
        rule.onNodeWithTag("listing-content").performScrollToNode(hasTestTag("listing-shop"))
        rule.onNodeWithTag("listing-shop").assertTextEquals(ShopCopy.text("en", "open_shop")).performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Liisi Kodu")).fetchSemanticsNodes().isNotEmpty() }
        // System back from the shop page is expected to return to the listing that opened it, not
        // to the feed.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("listing-title")
        rule.onNodeWithTag("listing-title").assertTextEquals("Samsung Galaxy S23 256 GB, new")
    }

    @Test fun removedListingIsNoLongerAvailable() = launch { app ->
        // The seeded listing 36 was removed by its seller; a link to it (chat, order, cart) opens it as the shell does.
        app.onActivity { ViewModelProvider(it)[CatalogViewModel::class.java].open(36) }
        waitFor("listing-unavailable")
        rule.onNodeWithText(UiCopy.text("en", "unavailable")).assertExists()
    }

    @Test fun shareOffersTheListingText() = launch {
        val item = feed().first()
        menu(item.id)
        rule.onNodeWithText(p("share")).performClick()
        // Share starts a chooser. The intent it wraps must carry exactly the text
        // NativeNavigation.shareText builds from the listing's detail as the backend serves it.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("DEPRECATION") val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(NativeNavigation.shareText(api.readDetail(URL("${backend.baseUrl}listings/${item.id}?lang=en").readText(), 200)), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun hiddenSellerLeavesTheFeedUntilUndone() = launch {
        val items = feed()
        val item = items.first()
        // Every listing on page 1 from the same seller is expected to leave the feed, not only the
        // one whose menu was used.
        val theirs = items.filter { it.sellerId == item.sellerId }.map { it.id }
        menu(item.id)
        rule.onNodeWithText(p("hide_seller")).performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(p("undo"))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("listing-back").performClick()
        waitFor("catalog-feed")
        // Each id is checked once with no waiting, so this asserts the listings are absent now;
        // after undo, each one is waited for.
        theirs.forEach { assertEquals(false, inFeed(it)) }
        rule.onNodeWithText(p("undo")).performClick()
        theirs.forEach { id -> rule.waitUntil(20_000) { inFeed(id) } }
    }

    @Test fun reportIsRefusedUnderFiveCharactersAndSentOtherwise() = launch {
        rule.onNodeWithTag("nav-profile").performClick()
        rule.onNodeWithTag("login-identity").performTextInput("mari@example.com")
        rule.onNodeWithTag("login-password").performTextInput("secret123")
        rule.onNodeWithTag("login-submit").performScrollTo().performClick()
        // The submit control disappearing marks a finished sign-in.
        rule.waitUntil(20_000) { !has("login-submit") }
        rule.onNodeWithTag("nav-catalog").performClick()
        // Listings whose seller id is 1 are skipped when picking one to report.
        val item = feed().first { it.sellerId != 1 }
        menu(item.id)
        rule.onNodeWithText(p("report")).performScrollTo().performClick()
        // " bad " is five characters with its spaces but three without them, and send stays off,
        // so the spaces do not count toward the length.
        rule.onNodeWithTag("listing-report-text").performTextInput(" bad ")
        rule.onNodeWithTag("listing-report-send").assertIsNotEnabled()
        rule.onNodeWithTag("listing-report-text").performTextReplacement("Photos are of another item")
        rule.onNodeWithTag("listing-report-send").assertIsEnabled().performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(p("report_sent"))).fetchSemanticsNodes().isNotEmpty() }
        // The last row of the backend's reports table must hold the entered text unchanged.
        assertEquals("Photos are of another item", backend.table("reports").last().s("text"))
    }

    private fun launch(body: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use(body)
}
