/*
 * Drives MainActivity's catalog feed against a StandInBackend, whose base URL reaches the app
 * through the renteren.api system property. Expected ids come from pages fetched straight from the
 * backend and decoded with CatalogApi, so the tests follow whatever the backend serves. One test
 * pages through the feed with the load-more control. The other sets the backend's failing flag to
 * reach the error and retry path.
 */
package ee.renteren.nativeapp

import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import ee.renteren.shared.CatalogApi
import ee.renteren.stubs.StandInBackend
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The browse feed through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class BrowseFeedTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = StandInBackend().start()

    @Before fun api() { System.setProperty("renteren.api", backend.baseUrl) }
    @After fun close() = backend.close()

    /** A page of the default feed as the backend serves it, read with the app's own codec. */
    private fun page(n: Int) = CatalogApi().readListings(URL("${backend.baseUrl}listings?lang=en&page=$n").readText(), 200).items

    /**
     * Retries for up to 20 seconds, because performScrollToNode throws while the feed holds no
     * node with that tag.
     */
    private fun shows(id: Int) {
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("catalog-feed").performScrollToNode(hasTestTag("listing-$id")) }.isSuccess }
        rule.onNodeWithTag("listing-$id").assertIsDisplayed()
    }

    @Test fun feedPagesWithLoadMore() {
        val first = page(1); val second = page(2)
        ActivityScenario.launch(MainActivity::class.java).use {
            shows(first.first().id)
            rule.onNodeWithText(first.first().title).assertIsDisplayed()
            rule.onNodeWithTag("favorite-${first.first().id}").assertContentDescriptionEquals(AccountCopy.text("en", "save"))
            shows(first.last().id)
            // The load-more control is scrolled into view and clicked, and page 2's first and last
            // items are then expected in the same feed.
            rule.onNodeWithTag("catalog-feed").performScrollToNode(hasTestTag("catalog-more"))
            rule.onNodeWithTag("catalog-more").performClick()
            shows(second.first().id)
            shows(second.last().id)
        }
    }

    @Test fun failingBackendShowsErrorThenRetry() {
        backend.failing = true
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for the retry control to appear, then checks the error copy. Clearing failing
            // before the click lets the retried request succeed.
            rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("catalog-retry")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(UiCopy.text("en", "error")).assertIsDisplayed()
            backend.failing = false
            rule.onNodeWithTag("catalog-retry").performClick()
            shows(page(1).first().id)
        }
    }
}
