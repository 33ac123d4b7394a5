/*
 * Covers cart quantities and removal, checkout to a collection point, and order actions through
 * MainActivity against a StandInBackend, signed in as the seed account. Navigation goes through
 * the click helper, which waits for a node to exist and be enabled, then fires its OnClick
 * semantics action. The add helper walks from the feed to a listing page and waits until the cart
 * state holds that listing. Expected amounts are formatted with chatMoney in the catalog's current
 * language. Order and conversation ids are read from the backend's requests table or from
 * AccountViewModel state.
 */
package ee.renteren.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import ee.renteren.stubs.StandInBackend
import ee.renteren.stubs.i
import ee.renteren.stubs.m
import ee.renteren.stubs.s
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Cart, checkout and orders through MainActivity against the stand-in, signed in as the seed user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class CommerceTest {
    /**
     * Started during construction so that renteren.api is set before the compose rule launches
     * MainActivity.
     */
    private val backend = StandInBackend().start().also { System.setProperty("renteren.api", it.baseUrl) }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun close() = backend.close()

    private val account get() = ViewModelProvider(rule.activity)[AccountViewModel::class.java]
    /**
     * The language the catalog currently uses, applied when building expected amounts and copy.
     */
    private val language get() = ViewModelProvider(rule.activity)[CatalogViewModel::class.java].state.value.language
    private fun waitFor(tag: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Sends the OnClick semantics action instead of a touch, so a control only has to exist and be
     * enabled, not sit unobscured on screen.
     */
    private fun click(tag: String) { waitFor(tag); rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag(tag).assertIsEnabled() }.isSuccess }; rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick) }
    private fun scrollTo(list: String, tag: String) = rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isSuccess }

    private fun signIn() {
        click("nav-profile")
        // The Google button turning enabled is taken as the sign that the sign-in screen is ready
        // for typing.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("google-signin").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("login-identity").performScrollTo().performTextInput("mari@example.com")
        rule.onNodeWithTag("login-password").performScrollTo().performTextInput("secret123")
        click("login-submit")
        waitFor("tab-profile")
    }

    // From the feed to the listing page, whose purchase button adds the listing and opens the cart.
    private fun add(listing: Int) {
        click("nav-catalog")
        // After an earlier add, the catalog tab may still show a listing page, so the helper backs
        // out to the feed first.
        if (rule.onAllNodes(hasTestTag("listing-back")).fetchSemanticsNodes().isNotEmpty()) click("listing-back")
        scrollTo("catalog-feed", "listing-$listing")
        click("listing-$listing")
        waitFor("listing-content")
        scrollTo("listing-content", "listing-cart")
        click("listing-cart")
        // The add completes asynchronously, so the helper waits until the cart is no longer busy
        // and contains the listing; the messages tab, which holds the cart, is then expected to be
        // selected.
        rule.waitUntil(20_000) { account.cart.state.value.let { !it.busy && it.cart?.items.orEmpty().any { item -> item.listingId == listing } } }
        rule.onNodeWithTag("nav-messages").assertIsSelected()
    }

    @Test fun cartQuantityAndRemovalMoveTheTotal() {
        signIn()
        add(10); add(11)
        // Listings 10 and 11 total 98 000 cents. One more of the first line gives 140 000, so the
        // first line costs 42 000 and the second 56 000, the amount that remains after the first
        // is removed.
        waitText(chatMoney(98_000, language))
        // Waiting for busy to clear keeps each tap from overlapping the previous cart update.
        rule.waitUntil(20_000) { !account.cart.state.value.busy }
        rule.onAllNodesWithContentDescription("+")[0].performClick()
        waitText(chatMoney(140_000, language))
        rule.waitUntil(20_000) { !account.cart.state.value.busy }
        rule.onAllNodesWithContentDescription(ChatCopy.text(language, "remove"))[0].performClick()
        rule.waitUntil(20_000) { account.cart.state.value.cart?.items?.map { it.listingId } == listOf(11) }
        waitText(chatMoney(56_000, language))
        assertEquals(56_000L, account.cart.state.value.cart!!.total)
    }

    @Test fun checkoutToACollectionPointHandsTheConversationOn() {
        signIn()
        add(10)
        click("cart-request-${account.cart.state.value.cart!!.items.single().id}")
        click("checkout-delivery")
        click("checkout-service-1")
        click("checkout-point-11")
        // A phone without its country code is refused before anything is sent.
        scrollTo("checkout-content", "checkout-phone")
        rule.onNodeWithTag("checkout-phone").performTextReplacement("5550 1234")
        click("checkout-submit")
        rule.waitUntil(20_000) { account.checkout.state.value.error != null }
        scrollTo("checkout-content", "checkout-error")
        rule.onNodeWithTag("checkout-error").assert(hasText(CheckoutCopy.text(language, "recipient_invalid")))
        assertEquals(null, account.checkout.state.value.quote)
        scrollTo("checkout-content", "checkout-phone")
        rule.onNodeWithTag("checkout-phone").performTextReplacement("+372 5550 1234")
        click("checkout-submit")
        // With a valid phone, the first submit shows the no-charge notice; the second submit below
        // places the request.
        waitFor("checkout-no-charge")
        // Goods and delivery (420 € + 3,49 €) make the subtotal; the fee (2 % of the goods) stands apart.
        listOf(42_349L, 840L).forEach { cents -> rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("checkout-content").performScrollToNode(hasText(chatMoney(cents, language))) }.isSuccess } }
        val handed = mutableListOf<Int>()
        // Collects checkout state on an unconfined scope, so every conversation id the state
        // carries is recorded at once, even if the state moves on before the test checks it.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { account.checkout.state.collect { s -> s.conversation?.let(handed::add) } }
        click("checkout-submit")
        waitText(ChatCopy.text(language, "cart_empty"))
        // Exactly one distinct id may be handed on, and it must equal the conversation_id in the
        // backend's answer to the last request.
        assertEquals(listOf(backend.table("requests").last().m("answer").i("conversation_id")), handed.distinct())
        assertEquals(false, account.checkout.state.value.active)
        watch.cancel()
        // The order keeps that fee, and its detail shows it.
        click("nav-profile")
        // Opens the orders section directly through the view model on the idle UI thread, as the
        // last test also does.
        rule.runOnIdle { account.loadProfileSection("orders") }
        // The row tag is built from the order_id in the backend's answer to the checkout just
        // placed.
        click("order-row-${backend.table("requests").last().m("answer").s("order_id")}")
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("order-detail").performScrollToNode(hasText(chatMoney(840, language))) }.isSuccess }
    }

    @Test fun ordersFilterToSalesActOnOneRefuseAShortCancelReasonAndShowAPhoto() {
        signIn()
        // The profile hub's orders entry comes with the hub; it calls the same section.
        rule.runOnIdle { account.loadProfileSection("orders") }
        waitFor("order-row-R-1001")
        click("order-side-sell")
        waitFor("order-row-R-1004")
        // On the sell side, the buy-side order R-1001 must no longer be listed.
        rule.onAllNodes(hasTestTag("order-row-R-1001")).assertCountEquals(0)
        click("order-row-R-1004")
        scrollTo("order-detail", "order-action-confirm")
        click("order-action-confirm")
        scrollTo("order-detail", "order-submit")
        click("order-submit")
        waitFor("order-notice")
        // Waits for the reloaded detail to report confirmed and for loading to end. The status
        // text is accepted in English or Estonian.
        rule.waitUntil(20_000) { account.orders.state.value.detail?.data?.optString("state") == "confirmed" && !account.orders.state.value.loading }
        rule.onNodeWithTag("order-status").assert(hasText("Confirmed").or(hasText("Kinnitatud")))
        rule.onNodeWithContentDescription(OrderCopy.text(language, "back")).performClick()
        click("order-side-buy")
        click("order-row-R-1001")
        scrollTo("order-detail", "order-action-cancel")
        click("order-action-cancel")
        scrollTo("order-detail", "order-text")
        // A two-character reason is refused with reason_required, and hold stays the empty string.
        rule.onNodeWithTag("order-text").performTextInput("no")
        click("order-submit")
        waitFor("order-error")
        rule.onNodeWithTag("order-error").assert(hasText(OrderCopy.text(language, "reason_required")))
        assertEquals("", account.orders.state.value.hold)
        // A history photo opens full size.
        repeat(2) { rule.onNodeWithContentDescription(OrderCopy.text(language, "back")).performClick() }
        click("order-filter-all")
        click("order-row-R-1002")
        scrollTo("order-detail", "order-photo-2-0")
        click("order-photo-2-0")
        waitFor("order-photo")
    }
}
