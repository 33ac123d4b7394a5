/*
 * Launches MainActivity on a fixed 411 by 914 dp screen against a StandInBackend, signs in through
 * the login form and opens reviews by calling AccountViewModel.loadProfileSection directly. One
 * test writes a review for an eligible deal, first without stars and then with four; the other
 * replies to a received review and checks the author shown on the reply. Expected texts come from
 * ReviewCopy in the language CatalogViewModel currently holds, so they follow whatever language
 * the app is in.
 */
package ee.renteren.nativeapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import ee.renteren.stubs.StandInBackend
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reviews through MainActivity against the stand-in, signed in as the seed user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ReviewTest {
    /**
     * Set in the initializer, so the address is in place before the rule launches the activity.
     */
    private val backend = StandInBackend().start().also { System.setProperty("renteren.api", it.baseUrl) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun close() = backend.close()

    /**
     * A getter, so each use asks the provider, which returns the activity's existing instance.
     */
    private val account get() = ViewModelProvider(rule.activity)[AccountViewModel::class.java]
    /**
     * A getter returning a lambda, so the current language is read again on every call.
     */
    private val t: (String) -> String get() = { ReviewCopy.text(ViewModelProvider(rule.activity)[CatalogViewModel::class.java].state.value.language, it) }
    private fun waitFor(tag: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The tap waits for the node and tries to scroll it into view, ignoring the failure when it
     * has no scrolling parent.
     */
    private fun click(tag: String) { waitFor(tag); rule.onNodeWithTag(tag).apply { runCatching { performScrollTo() } }.performClick() }

    /** Signs in and opens the reviews the way the profile hub's reviews entry does. */
    private fun openReviews() {
        click("nav-profile")
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("google-signin").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("login-identity").performScrollTo().performTextInput("mari@example.com")
        rule.onNodeWithTag("login-password").performScrollTo().performTextInput("secret123")
        click("login-submit")
        waitFor("tab-profile")
        // runOnIdle calls the view model on the main thread once the UI is idle, as the hub entry
        // would.
        rule.runOnIdle { account.loadProfileSection("reviews") }
        waitFor("review-screen")
    }

    @Test fun aReviewNeedsStarsThenShowsAmongTheWrittenOnes() {
        openReviews()
        click("review-filter-eligible")
        // Opens the review form for eligible item 20.
        click("review-create-20")
        rule.onNodeWithTag("review-text").performTextInput("Smooth deal, thank you")
        // Without stars nothing is sent.
        click("review-submit")
        waitFor("review-error")
        // The error text must equal the rating_required copy, showing the review was not sent
        // without stars.
        rule.onNodeWithTag("review-error").assert(hasText(t("rating_required")))
        click("review-star-4")
        click("review-submit")
        waitText(t("moderation"))
        // The sent review opens in its thread; back returns to the list.
        waitFor("review-thread")
        // The back control is found by its content description.
        rule.onNodeWithContentDescription(t("back")).performClick()
        click("review-filter-sent")
        waitText("Smooth deal, thank you")
    }

    @Test fun aReceivedReviewGetsAReply() {
        openReviews()
        click("review-row-3")
        click("review-reply-3")
        rule.onNodeWithTag("review-text").performTextInput("Thanks, Jaan!")
        click("review-submit")
        waitText(t("replied"))
        waitText("Thanks, Jaan!")
        // The reply shows its author, not the one replied to.
        val reply = SemanticsMatcher("a reply row") { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }.let { tag -> tag != "review-row-3" && tag?.startsWith("review-row-") == true } }
        // The reply row holding the reply text must also hold the replying user's name.
        rule.onNode(reply and hasAnyDescendant(hasText("Thanks, Jaan!"))).assert(hasAnyDescendant(hasText("Mari Maasikas")))
    }
}
