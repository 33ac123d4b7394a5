/*
 * Launches MainActivity against a StandInBackend and checks the region dialog's language switch, a
 * configured banner's link, help search and the seller page. Expected data is read straight from
 * the backend over HTTP before launch: feed parses the first listings page with CatalogApi, and
 * the seller test reads the seller's active items and reviews as JSON. launch wraps each body in
 * an ActivityScenario that closes when the body returns. scrolled and inFeed search lazy lists by
 * scrolling and report success instead of throwing, so they can be polled.
 */
package ee.renteren.nativeapp

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import coil.Coil
import coil.ImageLoader
import coil.decode.DataSource
import coil.intercept.Interceptor
import coil.request.SuccessResult
import ee.renteren.shared.CatalogApi
import ee.renteren.stubs.StandInBackend
import ee.renteren.stubs.m
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Country and language, the configured banner, help and the seller page, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RegionHelpSellerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = StandInBackend().start()

    @Before fun api() { System.setProperty("renteren.api", backend.baseUrl) }
    @After fun close() = backend.close()

    /**
     * The path is appended straight after baseUrl, and the raw body is parsed by the same
     * CatalogApi the app uses.
     */
    private fun feed(lang: String) = CatalogApi().readListings(URL("${backend.baseUrl}listings?lang=$lang&page=1").readText(), 200).items
    private fun has(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun scrolled(list: String, tag: String) = runCatching { rule.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isSuccess
    /**
     * Matches a card by its title text, so the same listing can be told apart in each language.
     */
    private fun inFeed(title: String) = runCatching { rule.onNodeWithTag("catalog-feed").performScrollToNode(hasText(title)) }.isSuccess
    private fun launch(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { body() }

    @Test fun switchingToEnglishShowsTheCatalogInEnglish() {
        // Stores "et" as the language before launch, so the app starts in Estonian; commit writes
        // it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("native_preferences", 0).edit().putString("language", "et").commit()
        // Reads the first listing's title in both languages up front, to know what each feed
        // should show.
        val et = feed("et").first(); val en = feed("en").first()
        launch {
            rule.waitUntil(20_000) { inFeed(et.title) }
            rule.onNodeWithTag("region-open").performClick()
            rule.onNodeWithTag("region-language").performClick()
            rule.onNodeWithTag("region-language-en").performClick()
            rule.onNodeWithTag("region-apply").performClick()
            // The English title of the same first listing in the feed shows the catalog has
            // reloaded in English, and the nav label confirms the interface text switched too.
            rule.waitUntil(20_000) { inFeed(en.title) }
            rule.onNodeWithTag("nav-catalog").assertContentDescriptionEquals(UiCopy.text("en", "nav_catalog"))
        }
    }

    @Test fun bannerOpensItsDestination() {
        // Images come from the site's hosts, out of reach here: every image loads as a blank one.
        Coil.setImageLoader(ImageLoader.Builder(RuntimeEnvironment.getApplication()).components {
            // The interceptor answers every request itself with a transparent ColorDrawable and
            // never calls the rest of the chain, so no network is touched.
            add(object : Interceptor { override suspend fun intercept(chain: Interceptor.Chain) = SuccessResult(ColorDrawable(0), chain.request, DataSource.MEMORY) })
        }.build())
        // Writes an enabled banner into the backend's config before launch, with a target that
        // points at the favorites path.
        backend.db.m("config")["banner"] = mutableMapOf<String, Any?>("enabled" to true, "image_url" to "https://marketplace.example/banners/sale.jpg", "target_url" to "https://marketplace.example/profile/favorites")
        launch {
            rule.waitUntil(20_000) { has("configured-banner") }
            rule.onNodeWithTag("configured-banner").performClick()
            // Tapping the banner must select the favorites tab, following the mapping
            // NativeNavigation.fromBanner gives that target.
            rule.onNodeWithTag("nav-favorites").assertIsSelected()
        }
        // Restores Coil's default loader; this only runs when the block above finishes without
        // throwing.
        Coil.reset()
    }

    @Test fun helpSearchFindsAQuestion() = launch {
        rule.onNodeWithTag("nav-profile").performClick()
        rule.onNodeWithTag("login-help").performScrollTo().performClick()
        rule.waitUntil(20_000) { has("help-search") }
        // The query has two spaces between its words, and the matching question must still be
        // found.
        rule.onNodeWithTag("help-search").performTextInput("change  password")
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("help-content").performScrollToNode(hasText("How do I change my password?")) }.isSuccess }
        // check throws IllegalStateException, failing the test if an unrelated question is still
        // shown.
        check(!shows("How do I post a listing?"))
    }

    @Test fun sellerPageListsActiveListingsAndSwitchesTabs() {
        // Takes the first English listing that has a seller, so the listing page has a seller
        // link.
        val item = feed("en").first { it.seller != null }
        val page = JSONObject(URL("${backend.baseUrl}sellers/${item.sellerId}?lang=en&section=active").readText()).getJSONObject("data")
        // Collects the ids of the seller's active listings from the JSON items array.
        val active = page.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }
        val reviews = JSONObject(URL("${backend.baseUrl}sellers/${item.sellerId}?lang=en&section=reviews").readText()).getJSONObject("data").getJSONArray("reviews")
        // The expected reviews text is the first review's, or the no_reviews copy when the seller
        // has none.
        val review = if (reviews.length() > 0) reviews.getJSONObject(0).getString("text") else CatalogFeatureCopy.text("en", "no_reviews")
        launch {
            rule.waitUntil(20_000) { scrolled("catalog-feed", "listing-${item.id}") }
            rule.onNodeWithTag("listing-${item.id}").performClick()
            rule.waitUntil(20_000) { scrolled("listing-content", "listing-seller") }
            rule.onNodeWithTag("listing-seller").performClick()
            // Every active listing must be reachable on the seller screen before the tabs are
            // switched.
            active.forEach { id -> rule.waitUntil(20_000) { scrolled("seller-screen", "listing-$id") } }
            rule.onNodeWithTag("seller-screen").performScrollToNode(hasTestTag("seller-tabs"))
            rule.onNodeWithTag("seller-tabs").performScrollToNode(hasText(CatalogFeatureCopy.text("en", "reviews")))
            rule.onNodeWithText(CatalogFeatureCopy.text("en", "reviews")).performClick()
            rule.waitUntil(20_000) { shows(review) }
            // After switching to reviews, none of the active listing cards may remain composed.
            check(active.none { has("listing-$it") })
        }
    }
}
