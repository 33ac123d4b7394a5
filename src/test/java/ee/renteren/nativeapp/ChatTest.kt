/*
 * Exercises the messages tab of MainActivity against a StandInBackend, covering: writing to a
 * seller from a listing, attaching a photo and archiving; inbox dates and scrolling to the newest
 * message; and reaching support from help before accepting an offered agreement. The backend
 * starts and writes its URL to renteren.api while the test object is built, before the compose
 * rule launches the activity. Helpers search the unmerged semantics tree so that text inside rows
 * and bubbles can be matched. Ids and flags that no tag exposes are read from AccountViewModel's
 * chat state.
 */
package ee.renteren.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import ee.renteren.stubs.StandInBackend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Messages through MainActivity against the stand-in, signed in as the seed user Mari. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The messages tab shares its height with the cart: a phone-sized screen keeps the inbox rows in view.
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    private val backend = StandInBackend().start().also { System.setProperty("renteren.api", it.baseUrl) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun close() = backend.close()

    private val chat get() = ViewModelProvider(rule.activity)[AccountViewModel::class.java].chat

    /**
     * Polls the unmerged tree until a match appears, or, with gone set, until none remains;
     * comparing against gone lets one helper serve both waits.
     */
    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() != gone }

    private fun waitFor(tag: String) = waitFor(hasTestTag(tag))

    /**
     * Matches any node whose test tag begins with prefix; a node without a tag gives null and
     * never matches.
     */
    private fun tagged(prefix: String) = SemanticsMatcher("tag $prefix*") { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith(prefix) == true }

    /** The messages tab asks a guest to sign in; signed in, it shows the inbox. */
    private fun signIn() {
        waitFor("nav-messages")
        rule.onNodeWithTag("nav-messages").performClick()
        login()
        waitFor("chat-inbox")
    }

    private fun login() {
        waitFor("login-identity")
        rule.onNodeWithTag("login-identity").performScrollTo().performTextInput("mari@example.com")
        rule.onNodeWithTag("login-password").performScrollTo().performTextInput("secret123")
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("login-submit").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("login-submit").performScrollTo().performClick()
    }

    /**
     * Limits a text match to nodes under the chat-messages container, so the same text elsewhere,
     * such as an inbox row preview, does not count.
     */
    private fun inMessages(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("chat-messages"))

    @Test fun writesToTheSellerWithAPhotoThenArchives() {
        signIn()
        // Listing 3 (Jaan's Golf) from the feed: its page writes to the seller in the messages tab.
        rule.onNodeWithTag("nav-catalog").performClick()
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("catalog-feed").performScrollToNode(hasTestTag("listing-3")) }.isSuccess }
        rule.onNodeWithTag("listing-3").performClick()
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("listing-content").performScrollToNode(hasTestTag("listing-write")) }.isSuccess }
        rule.onNodeWithTag("listing-write").performClick()
        waitFor("chat-draft")
        // An empty or blank message cannot be sent.
        rule.onNodeWithTag("chat-send").assertIsNotEnabled()
        // Three spaces still leave send disabled, so the check covers blank text and not only
        // empty text.
        rule.onNodeWithTag("chat-draft").performTextInput("   ")
        rule.onNodeWithTag("chat-send").assertIsNotEnabled()
        rule.onNodeWithTag("chat-draft").performTextReplacement("Is the Golf still for sale?")
        rule.onNodeWithTag("chat-send").performClick()
        waitFor(inMessages("Is the Golf still for sale?"))
        // The conversation id exists only after the first send, so it is read from the view model
        // and used to build the chat-row tag.
        val id = chat.state.value.thread!!.conversation.id
        rule.onNodeWithTag("chat-back").performClick()
        waitFor(hasText("Is the Golf still for sale?") and hasAnyAncestor(hasTestTag("chat-row-$id")))

        // A picked photo becomes a removable chip, and the sent message shows it.
        rule.onNodeWithTag("chat-row-$id").performClick()
        waitFor("chat-photo")
        // A real 64 by 48 JPEG is encoded and served for the content URI through the shadow
        // content resolver, so the app can open the picked URI and read image bytes.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val uri = Uri.parse("content://ee.renteren.test/golf.jpg")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        rule.onNodeWithTag("chat-photo").performClick()
        val picker = shadowOf(rule.activity)
        // Completes the activity the photo control started, returning the registered URI as its
        // result; it runs on the UI thread, where activity results are delivered.
        rule.runOnUiThread { picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("chat-send").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("chat-send").performClick()
        waitFor(tagged("chat-image-"))

        // Archiving returns to the inbox; the conversation is found under the archive filter.
        rule.onNodeWithTag("chat-menu").performClick()
        rule.onNodeWithTag("chat-archive").performClick()
        waitFor("chat-inbox")
        // After archiving, the row must vanish from the default inbox and then show up again under
        // the archive filter.
        waitFor(hasTestTag("chat-row-$id"), gone = true)
        rule.onNodeWithTag("chat-filter-archive").performClick()
        waitFor("chat-row-$id")
    }

    @Test fun inboxDatesItsRowsAndTheThreadShowsTheNewestMessage() {
        signIn()
        // The seeded conversation 1 ends with Jaan's message of 2025-05-20 09:14:05.
        waitFor(hasText(catalogDate("2025-05-20", "en")) and hasAnyAncestor(hasTestTag("chat-row-1")))
        rule.onNodeWithTag("chat-row-1").performClick()
        waitFor(inMessages("Kas 400 € sobiks?"))
        // A message taller than the screen, then a short one: each send shows the newest.
        val tall = (1..60).joinToString("\n") { "Line $it" }
        rule.onNodeWithTag("chat-draft").performTextInput(tall)
        rule.onNodeWithTag("chat-send").performClick()
        waitFor(inMessages(tall))
        rule.onNodeWithTag("chat-draft").performTextInput("Newest")
        rule.onNodeWithTag("chat-send").performClick()
        waitFor(inMessages("Newest"))
        // waitForIdle lets the list settle, so the assertion checks that the newest bubble is on
        // screen and not merely present in the tree.
        rule.waitForIdle()
        rule.onNode(inMessages("Newest"), useUnmergedTree = true).assertIsDisplayed()
    }

    @Test fun supportFromHelpThenAcceptsAnOfferedAgreement() {
        // A guest asking help for support signs in first; the support conversation then opens.
        waitFor("nav-messages")
        rule.onNodeWithTag("nav-messages").performClick()
        waitFor("login-help")
        rule.onNodeWithTag("login-help").performScrollTo().performClick()
        waitFor("help-contact")
        rule.onNodeWithTag("help-contact").performClick()
        login()
        waitFor("chat-thread")
        // Waits on the view model's flag, since no tag shows whether the open thread is the
        // official support conversation.
        rule.waitUntil(20_000) { chat.state.value.thread?.conversation?.officialSupport == true }
        rule.onNodeWithTag("chat-back").performClick()
        // The seeded conversation 2 holds the seller Liis's offered agreement.
        waitFor("chat-row-2")
        rule.onNodeWithTag("chat-row-2").performScrollTo().performClick()
        waitFor("agreement-accept")
        rule.onNodeWithTag("agreement-accept").performScrollTo().performClick()
        // Accepting takes two taps, the accept control and then a confirmation. Afterwards the
        // accept control is gone and the thread's agreement reads accepted.
        rule.onNodeWithTag("agreement-confirm").performClick()
        waitFor(hasTestTag("agreement-accept"), gone = true)
        assertEquals("accepted", chat.state.value.thread!!.messages.firstNotNullOf { it.agreement }.state)
    }
}
