package ee.renteren.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ee.renteren.stubs.StandInBackend
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search, search memory, categories and filters through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchFiltersTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Started when JUnit constructs the test instance, so it is already running when api() reads
     * baseUrl; close() stops it after each test.
     */
    private val backend = StandInBackend().start()

    @Before fun api() { System.setProperty("renteren.api", backend.baseUrl) }
    @After fun close() = backend.close()

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /** Waits for the feed's "Found: n" line. */
    private fun found(n: Int) = rule.waitUntil(20_000) {
        // performScrollToNode throws when no node matches, so runCatching turns a miss into false
        // and waitUntil keeps polling for up to 20 s; for found(2) the target is the English
        // result_count copy with {n} replaced by 2.
        runCatching { rule.onNodeWithTag("catalog-feed").performScrollToNode(hasText(UiCopy.text("en", "result_count").replace("{n}", "$n"))) }.isSuccess
    }
    private fun header(tag: String) {
        waitFor(hasTestTag("catalog-feed"))
        rule.onNodeWithTag("catalog-feed").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        // Any failure from performScrollTo is swallowed so the click still runs on a node that
        // cannot be scrolled to.
        rule.onNodeWithTag(tag).run { runCatching { performScrollTo() }; performSemanticsAction(SemanticsActions.OnClick) }
    }
    private fun app(steps: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { steps() }
    private fun search(text: String) {
        header("catalog-search")
        // Clearing first keeps text from an earlier query from being prefixed to the new one.
        rule.onNodeWithTag("search-field").performTextClearance()
        rule.onNodeWithTag("search-field").performTextInput(text)
        tap("search-submit")
    }

    /**
     * Searches toyota (2 results), checks it as the first remembered row, saves it, searches sofa
     * (1 result), then reopening the saved toyota row must bring back 2 results.
     */
    @Test fun textSearchNarrowsAndIsRememberedAndSaved() = app {
        search("toyota")
        found(2)
        header("catalog-search")
        rule.onNodeWithTag("search-row-0").assertTextContains("toyota")
        tap("search-saved-tab")
        tap("search-save")
        rule.onNodeWithText(BrowseCopy.text("en", "search_saved")).assertExists()
        tap("search-field")
        rule.onNodeWithTag("search-field").performTextClearance()
        rule.onNodeWithTag("search-field").performTextInput("sofa")
        tap("search-submit")
        found(1)
        header("catalog-saved")
        tap("search-row-0")
        found(2)
    }

    @Test fun categoryPickerNarrows() = app {
        header("catalog-categories")
        tap("pick-category-1")
        tap("pick-category-3")
        found(3)
    }

    @Test fun invalidPriceRefusedThenFacetAndPriceNarrow() = app {
        header("catalog-filters")
        tap("filters-category")
        tap("pick-category-1")
        tap("pick-category-2")
        tap("pick-category-all")
        // A from-price above the to-price (30000 > 20000) must show price_error and disable apply;
        // clearing the from side leaves an open lower bound, which lets the filters be applied.
        rule.onNodeWithTag("price-from").performTextInput("30000")
        rule.onNodeWithTag("price-to").performTextInput("20000")
        rule.onNodeWithText(UiCopy.text("en", "price_error")).assertExists()
        rule.onNodeWithTag("filters-apply").assertIsNotEnabled()
        rule.onNodeWithTag("price-from").performTextClearance()
        tap("choose-facet-1")
        tap("option-101")
        tap("option-choose")
        tap("filters-apply")
        found(1)
        // The badge is read from the unmerged tree and must contain 3 after category, price and
        // facet choices.
        rule.onNodeWithTag("filter-count", useUnmergedTree = true).assertTextContains("3")
    }
}
