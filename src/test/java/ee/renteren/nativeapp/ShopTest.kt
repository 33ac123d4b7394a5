package ee.renteren.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import ee.renteren.stubs.StandInBackend
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop workspace and the public shop pages through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * Initialised with the instance, so the base URL is in place before the rule launches
     * MainActivity ahead of each test.
     */
    private val backend = StandInBackend().start().also { System.setProperty("renteren.api", it.baseUrl) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun close() = backend.close()

    /**
     * Read anew on every call, so t always follows the language the app currently shows.
     */
    private val language get() = ViewModelProvider(rule.activity)[CatalogViewModel::class.java].state.value.language
    private fun t(key: String) = ShopCopy.text(language, key)
    /**
     * waitForIdle inside the condition lets pending recompositions settle between polls, for up to
     * 30 s.
     */
    private fun waitFor(tag: String) = rule.waitUntil(30_000) { rule.waitForIdle(); rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    private fun click(tag: String) { waitFor(tag); rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick) }
    private fun scrollClick(tag: String) { waitFor(tag); rule.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.OnClick) }
    private fun choose(label: String, index: Int, option: String) {
        // Several dropdowns share the tag choice-<label> (one per hours row, for example), so
        // index picks one; its options are tagged choice-<label>-<option>.
        rule.onAllNodesWithTag("choice-$label")[index].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("choice-$label-$option").performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Signs in as mari and opens her shops from the hub's business entry. */
    private fun workspace(shop: Int) {
        // Signs in through the profile tab, then scrolls the hub list until the shops entry exists
        // before clicking it.
        click("nav-profile")
        waitFor("login-identity")
        rule.onNodeWithTag("login-identity").performScrollTo().performTextInput("mari@example.com")
        rule.onNodeWithTag("login-password").performScrollTo().performTextInput("secret123")
        scrollClick("login-submit")
        waitFor("tab-profile")
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("profile-hub").performScrollToNode(hasTestTag("profile-entry-shops")) }.isSuccess }
        click("profile-entry-shops")
        // For workspace(2) this opens shop 2 and waits until its storefront button is shown.
        scrollClick("shop-open-$shop")
        waitFor("shop-storefront")
    }

    /**
     * Waits until Compose is idle and the shop session reports it is not busy.
     */
    private fun idle() = rule.waitUntil(20_000) { rule.waitForIdle(); !busy() }
    // The session ignores a section change while it is busy, so the test waits before and after.
    private fun section(name: String) { idle(); scrollClick("shop-section-$name"); idle() }
    private fun saved() { waitFor("shop-saved"); idle() }
    private fun busy() = ViewModelProvider(rule.activity)[AccountViewModel::class.java].shops.state.value.busy

    /** Opens a section of the public shop page by its chip (in the row inside the page's list). */
    private fun publicSection(key: String) {
        // Takes the second node offering scroll-to-index as the chip row, then waits until no
        // progress indicator remains, that is until the section's content has loaded.
        rule.onAllNodes(hasScrollToIndexAction())[1].performScrollToNode(hasText(t(key)))
        rule.onNodeWithText(t(key)).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(20_000) { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
    }
    /**
     * Opens the channel subscription dialog and waits for its switches. Under load the test's
     * coroutine machinery has been seen to leave the dialog's load unresumed with no request in
     * flight, so back closes the dialog and it is opened again, at most three times.
     */
    private fun openSubscription() {
        repeat(3) {
            rule.waitForIdle()
            rule.onNodeWithText(t("subscription")).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            if (runCatching { rule.waitUntil(15_000) { rule.waitForIdle(); rule.onAllNodes(hasTestTag("toggle-${t("subscription")}")).fetchSemanticsNodes().isNotEmpty() } }.isSuccess) return
            rule.activity.onBackPressedDispatcher.onBackPressed()
        }
        // If all three attempts fail, this gives the switch one last 30 s and fails the test on
        // timeout.
        waitFor("toggle-${t("subscription")}")
    }
    /**
     * Scrolls the public page list until a node with the text exists, or fails after 20 s.
     */
    private fun shows(text: String) = rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("shop-public").performScrollToNode(hasText(text)) }.isSuccess }

    @Test fun descriptionAndHoursShowOnThePublicPage() {
        // A listing left open on the catalog tab doesn't hide the storefront.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("catalog-feed").performScrollToNode(hasTestTag("listing-11")) }.isSuccess }
        click("listing-11")
        waitFor("listing-title")
        workspace(2)
        section("editor")
        rule.onNodeWithTag("shop-description").performScrollTo().performTextReplacement("Matkavarustus ja telgid.")
        scrollClick("shop-save")
        saved()
        section("hours")
        val type = t("hours_type")
        // Sets the first hours-type dropdown to weekly and the second to hours, then copies the
        // weekdays before saving.
        choose(type, 0, "weekly")
        choose(type, 1, "hours")
        rule.onNodeWithText(t("copy_weekdays")).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        scrollClick("shop-hours-save")
        saved()
        section("overview")
        scrollClick("shop-storefront")
        waitFor("shop-public")
        publicSection("about")
        shows("Matkavarustus ja telgid.")
        publicSection("hours")
        // The day name is built in the app's current language, since the public page is expected
        // to list Wednesday that way with 09:00–18:00.
        val wednesday = DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.FULL, Locale.forLanguageTag(language))
        shows("$wednesday · 09:00–18:00")
    }

    @Test fun quickReplyBlankNameAndChannelSubscription() {
        workspace(2)
        // The shop's own plan is the current one; an unknown address is refused as an input.
        section("plans")
        // The current plan is expected to be marked with "✓ Pro".
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("✓ Pro")).fetchSemanticsNodes().isNotEmpty() }
        section("team")
        waitFor(t("invite_alias"))
        // The invite field is tagged with its localised label; an unknown address must be answered
        // with the invalid_input text.
        rule.onNodeWithTag(t("invite_alias")).performScrollTo().performTextInput("nobody@example.com")
        rule.onNodeWithText(t("invite")).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(t("invalid_input"))).fetchSemanticsNodes().isNotEmpty() }
        section("replies")
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(t("add"))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(t("add")).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag(t("title")).performScrollTo().performTextInput("Tere tulemast")
        rule.onNodeWithTag(t("message")).performScrollTo().performTextInput("Aitäh, vastame täna.")
        rule.onNodeWithText(t("save")).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        saved()
        rule.onNodeWithTag(t("title")).assertTextContains("Tere tulemast")
        // A blank name is refused with the field's message; the draft is then discarded.
        section("editor")
        // Blanking the title must show shop-title-error with the required text; back and then
        // discard leave the shop list showing, where shop-open-1 is picked.
        rule.onNodeWithTag("shop-title").performScrollTo().performTextReplacement("")
        scrollClick("shop-save")
        waitFor("shop-title-error")
        rule.onNodeWithTag("shop-title-error").assertTextContains(t("required"))
        click("shop-back")
        click("shop-discard")
        // Another seller's shop: its channel can be subscribed to.
        scrollClick("shop-open-1")
        scrollClick("shop-storefront")
        waitFor("shop-public")
        publicSection("channel")
        shows(t("subscription"))
        openSubscription()
        click("toggle-${t("subscription")}")
        rule.onNodeWithText(t("save")).performSemanticsAction(SemanticsActions.OnClick)
        // Saving closes the dialog, so the test waits until the switch is gone; reopening it must
        // show the switch still on, proving the subscription was stored.
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("toggle-${t("subscription")}")).fetchSemanticsNodes().isEmpty() }
        openSubscription()
        rule.onNodeWithTag("toggle-${t("subscription")}").assertIsOn()
    }

    @Test fun anActivePromotionIsCancelled() {
        workspace(2)
        section("promotions")
        // A draft from the 640 € bike takes its price as the reference, so 500 can be launched.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(t("publish_promo"))).fetchSemanticsNodes().isNotEmpty() }
        // Index 0 is the first publish button in the promotions list, which opens the price form.
        rule.onAllNodes(hasText(t("publish_promo")))[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(t("promo_price"))
        rule.onNodeWithTag(t("promo_price")).performScrollTo().performTextInput("500")
        rule.onNodeWithText(t("publish_promo")).performScrollTo().assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        // After the form's button is clicked, at least two nodes carry the publish text, and the
        // second of them is clicked.
        rule.onAllNodes(hasText(t("publish_promo")))[1].performSemanticsAction(SemanticsActions.OnClick)
        saved()
        rule.onNodeWithText(t("cancel")).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText(t("confirm")).performSemanticsAction(SemanticsActions.OnClick)
        // The cancelled promotion's row is expected to read its price, a dot and the localised
        // cancelled word.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("500 · ${t("cancelled")}")).fetchSemanticsNodes().isNotEmpty() }
    }
}
