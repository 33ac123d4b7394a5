/*
 * Parses a help page with two questions and checks HelpPage.matching. Each word of the trimmed
 * query must appear in a question, in any case. "all" searches every category, and an empty query
 * returns the whole chosen category.
 */
package ee.renteren.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpPageTest {
    private val page = HelpPage.parse(JSONObject("""{"labels":{"title":"Help"},"support_available":true,"questions":[
        {"id":7,"category":"account","question":"How do I change my password?","answer":"Profile, then security."},
        {"id":9,"category":"ads","question":"Why is it slow?","answer":"Reviews take an hour."}]}"""))

    @Test fun questionsKeepTheirIds() = assertEquals(listOf(7, 9), page.questions.map { it.id })

    @Test fun searchMatchesEveryWordWithinTheTopic() {
        assertEquals(listOf(7), page.matching("  change   PASSWORD ", "all").map { it.id })
        // Words are matched whole, not letter by letter: both questions hold an "h" and a "y".
        assertEquals(listOf(9), page.matching("hy", "all").map { it.id })
        // An empty query in the ads category returns only that category's question.
        assertEquals(listOf(9), page.matching("", "ads").map { it.id })
    }
}
