package ee.renteren.nativeapp

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import ee.renteren.stubs.StandInBackend
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My listings through MainActivity against the stand-in, signed in as the seed user. */
@RunWith(RobolectricTestRunner::class)
class MyListingsTest {
    private val backend = StandInBackend().start().also { System.setProperty("renteren.api", it.baseUrl) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun close() = backend.close()

    private fun present(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(tag: String) = rule.waitUntil(30_000) { present(tag) }
    private fun click(tag: String) = rule.onNodeWithTag(tag).performClick()
    private fun top() = rule.onNodeWithTag("my-listings-grid").performScrollToNode(hasTestTag("my-search"))

    /** Signs in as mari@example.com and opens the "ads" tab. */
    private fun myListings() {
        click("nav-profile")
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("google-signin").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("login-identity").performScrollTo().performTextInput("mari@example.com")
        rule.onNodeWithTag("login-password").performScrollTo().performTextInput("secret123")
        rule.onNodeWithTag("login-submit").performScrollTo().performClick()
        rule.waitUntil(30_000) { !present("login-submit") }
        click("nav-ads")
        waitFor("my-listings")
    }

    /** Shows a tab and waits until the listed cards (and none of the absent ones) are on it. */
    private fun tab(filter: String, listed: List<Int>, absent: List<Int> = emptyList()) {
        rule.onNodeWithTag("my-listings-grid").performScrollToNode(hasTestTag("my-status-tabs"))
        rule.onNodeWithTag("my-status-tabs").performScrollToNode(hasTestTag("my-status-$filter"))
        click("my-status-$filter")
        rule.waitUntil(30_000) {
            listed.all { id -> runCatching { rule.onNodeWithTag("my-listings-grid").performScrollToNode(hasTestTag("my-card-$id")) }.isSuccess } &&
                absent.none { present("my-card-$it") }
        }
    }

    @Test fun pausesOneAndBulkPublishesTwo() {
        myListings()
        // The seed user's active listings; the one under review is not among them.
        tab("active", listOf(7, 14, 19, 25), absent = listOf(31, 33))
        click("my-menu-7")
        click("my-action-7-pause")
        click("my-confirm")
        tab("active", listOf(14), absent = listOf(7))
        tab("archive", listOf(7, 33))
        // Both archived listings offer publishing: select them and publish them together.
        top()
        click("my-sort")
        rule.onNodeWithText(MyListingsCopy.text("en", "selectPage")).performClick()
        top()
        click("my-select-loaded")
        click("my-publish-selected")
        click("my-confirm")
        tab("archive", emptyList(), absent = listOf(7, 33))
        tab("active", listOf(7, 33))
    }
}
