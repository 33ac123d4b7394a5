/*
 * Drives MainActivity under Robolectric against a local StandInBackend to check the seller's own
 * listings screen and the listing editor. Each test starts with myListings, which signs in through
 * the login form and opens the ads tab. tab switches the status filter and waits until given cards
 * can be scrolled to and others are gone. top scrolls the grid back to its header so header
 * controls can be tapped. The editor test walks the steps with tap and field, feeds a photo
 * through Robolectric's shadows, then follows the new listing into the catalog and back into the
 * editor.
 */
package ee.renteren.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import ee.renteren.stubs.StandInBackend
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** My listings and the listing editor through MainActivity against the stand-in, signed in as the seed user. */
@RunWith(RobolectricTestRunner::class)
class MyListingsTest {
    private val backend = StandInBackend().start().also { System.setProperty("renteren.api", it.baseUrl) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each test instance starts its own server, so each test stops the one it started.
     */
    @After fun close() = backend.close()

    /**
     * Unlike onNodeWithTag this does not throw when nothing matches, so it can be polled inside
     * waitUntil.
     */
    private fun present(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws after 30 seconds if the tag never appears, which fails the test.
     */
    private fun waitFor(tag: String) = rule.waitUntil(30_000) { present(tag) }
    private fun click(tag: String) = rule.onNodeWithTag(tag).performClick()
    /**
     * The grid is lazy, so the header row tagged my-search is reached by scrolling to it, which
     * brings the header controls back after the grid was scrolled down to cards.
     */
    private fun top() = rule.onNodeWithTag("my-listings-grid").performScrollToNode(hasTestTag("my-search"))

    /** Signs in as mari@example.com and opens the "ads" tab. */
    private fun myListings() {
        click("nav-profile")
        // Polls until the enabled assertion stops throwing; only then are the login fields filled.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("google-signin").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("login-identity").performScrollTo().performTextInput("mari@example.com")
        rule.onNodeWithTag("login-password").performScrollTo().performTextInput("secret123")
        rule.onNodeWithTag("login-submit").performScrollTo().performClick()
        // Sign-in counts as done once the submit button has left the tree.
        rule.waitUntil(30_000) { !present("login-submit") }
        click("nav-ads")
        waitFor("my-listings")
    }

    /** Shows a tab and waits until the listed cards (and none of the absent ones) are on it. */
    private fun tab(filter: String, listed: List<Int>, absent: List<Int> = emptyList()) {
        // The tabs row is itself scrollable inside the grid, so the grid is scrolled to the row
        // first and the wanted tab is then scrolled into view within it.
        rule.onNodeWithTag("my-listings-grid").performScrollToNode(hasTestTag("my-status-tabs"))
        rule.onNodeWithTag("my-status-tabs").performScrollToNode(hasTestTag("my-status-$filter"))
        click("my-status-$filter")
        rule.waitUntil(30_000) {
            // A listed card must be reachable by scrolling, since a lazy grid composes only cards
            // near the viewport, while an absent card only has to be missing from the current
            // tree. all() stops at the first card not yet found, and the whole check repeats on
            // the next poll.
            listed.all { id -> runCatching { rule.onNodeWithTag("my-listings-grid").performScrollToNode(hasTestTag("my-card-$id")) }.isSuccess } &&
                absent.none { present("my-card-$it") }
        }
    }

    /**
     * Pauses listing 7 from its card menu, checks that it moves from active to archive next to 33,
     * then selects both archived cards and publishes them in one action.
     */
    @Test fun pausesOneAndBulkPublishesTwo() {
        myListings()
        // The seed user's active listings; the one under review is not among them.
        tab("active", listOf(7, 14, 19, 25), absent = listOf(31, 33))
        click("my-menu-7")
        click("my-action-7-pause")
        click("my-confirm")
        // Waiting for 14 while 7 is missing shows the active list has reloaded after the pause.
        tab("active", listOf(14), absent = listOf(7))
        tab("archive", listOf(7, 33))
        // Both archived listings offer publishing: select them and publish them together.
        top()
        click("my-sort")
        // The option is matched by its English label from MyListingsCopy under the key selectPage.
        rule.onNodeWithText(MyListingsCopy.text("en", "selectPage")).performClick()
        top()
        // After top() brings the header back, the selection control is tapped and publishing of
        // the selection is then confirmed.
        click("my-select-loaded")
        click("my-publish-selected")
        click("my-confirm")
        // With an empty listed list, the wait is only for 7 and 33 to drop out of the archive.
        tab("archive", emptyList(), absent = listOf(7, 33))
        tab("active", listOf(7, 33))
    }

    /**
     * Matches nodes whose test tag starts with the prefix and whose text matches; the "$prefix…"
     * string is only the matcher's description in failure messages.
     */
    private fun tagged(prefix: String, text: String) = SemanticsMatcher("$prefix…") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true } and hasText(text)
    /** Waits for an enabled control (scrolled into the editor's list when it is there) and taps it. */
    private fun tap(tag: String) {
        // Both steps run in every poll. The scroll into editor-list is tried and any failure is
        // ignored, because not every control sits in that list. The poll ends only once the node
        // exists and is enabled.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("editor-list").performScrollToNode(hasTestTag(tag)) }; runCatching { rule.onNodeWithTag(tag).assertIsEnabled() }.isSuccess }
        // performScrollTo throws for a node without a scrollable parent, so its failure is ignored
        // before the click.
        rule.onNodeWithTag(tag).run { runCatching { performScrollTo() }; performClick() }
    }
    /**
     * Taps the field to focus it and returns its node, so text input can be chained.
     */
    private fun field(tag: String) = tap(tag).let { rule.onNodeWithTag(tag) }

    /**
     * Native graphics mode lets Bitmap.createBitmap and compress produce real JPEG bytes under
     * Robolectric.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun createsPublishesAndEditsAListing() {
        val title = "Tammepuidust taburet"
        myListings()
        tap("editor-open")
        tap("editor-new")
        tap("editor-category-8")
        tap("editor-next")
        tap("editor-next")
        // The gallery answers with a JPEG that the content resolver serves.
        val uri = Uri.parse("content://ee.renteren.test/photo.jpg")
        // A 64 by 48 bitmap compressed at quality 90 gives JPEG bytes the app can decode as the
        // chosen photo.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The shadow content resolver hands these bytes to the app whenever it opens this URI.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))
        tap("editor-gallery")
        // Answers the activity that the gallery tap started with RESULT_OK and the URI as data, as
        // a picker would.
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The photo counts as added once any node has a tag beginning with editor-photo-.
        rule.waitUntil(30_000) { rule.onAllNodes(SemanticsMatcher("a photo") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("editor-photo-") == true }).fetchSemanticsNodes().isNotEmpty() }
        tap("editor-next")
        field("editor-price").performTextInput("25")
        tap("editor-next")
        // Without a title the server refuses in the app's language, and the message shows on the preview and at the field.
        tap("editor-publish")
        waitFor("editor-validation-title")
        // Only the English prefix of the message is compared, as a substring.
        rule.onNodeWithTag("editor-validation-title").assertTextContains("The title must be", substring = true)
        tap("editor-step-1")
        // The tag is searched in the unmerged tree, where tags of child nodes stay separate from
        // the node they merge into.
        rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag("editor-error-title"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        field("editor-title").performTextInput(title)
        field("editor-text").performTextInput("Tugev taburet, sobib kööki ja sauna.")
        tap("editor-step-4")
        tap("editor-publish")
        waitFor("editor-result-published")
        tap("editor-done")
        // Done returns to my listings, where a card's my-title- node must carry the new title.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("my-listings-grid").performScrollToNode(tagged("my-title-", title)) }.isSuccess }
        // The listing's id is read off that card's tag: a tag of my-title-42 gives "42", which is
        // reused for the catalog card and the card menu tags below.
        val id = rule.onAllNodes(tagged("my-title-", title)).fetchSemanticsNodes().first().config[SemanticsProperties.TestTag].removePrefix("my-title-")
        // The catalog finds it by its title.
        click("nav-catalog")
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("catalog-feed").performScrollToNode(hasTestTag("catalog-search")) }.isSuccess }
        tap("catalog-search")
        field("search-field").performTextInput(title)
        tap("search-submit")
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("catalog-feed").performScrollToNode(hasTestTag("listing-$id")) }.isSuccess }
        // Its page counts a view, which its card in my listings shows.
        click("listing-$id")
        waitFor("listing-content")
        click("nav-ads")
        // The card's content description must contain "<views label>: 1, "; the trailing ", "
        // keeps counts such as 10 or 12 from matching.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("my-listings-grid").performScrollToNode(hasContentDescription("${MyListingsCopy.text("en", "views")}: 1, ", substring = true)) }.isSuccess }
        // Editing it changes its price.
        tap("my-menu-$id")
        tap("my-action-$id-edit")
        tap("editor-step-3")
        // Replacement turns 25 into 30; plain text input would append and give 2530.
        field("editor-price").performTextReplacement("30")
        tap("editor-step-4")
        tap("editor-publish")
        waitFor("editor-result-published")
        tap("editor-done")
        // The edit is confirmed once the grid shows the price as "30 €".
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithTag("my-listings-grid").performScrollToNode(hasText("30 €")) }.isSuccess }
    }
}
