/*
 * Holds a help screen parsed from JSON and filters its questions by free-text words and topic.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class HelpPage(val labels: Map<String, String>, val questions: List<HelpQuestion>, val supportAvailable: Boolean) {
    fun matching(query: String, topic: String): List<HelpQuestion> {
        // A blank query yields no words, so all() is true and only the topic filter applies;
        // otherwise every word must occur, ignoring case, in the question or answer, e.g. "card
        // refund" needs both.
        val words = query.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
        return questions.filter { item ->
            (topic == "all" || item.category == topic) && words.all { word ->
                "${item.question} ${item.answer}".contains(word, ignoreCase = true)
            }
        }
    }

    companion object {
        /**
         * Caps text lengths and keeps the first 100 questions; getInt and getString throw
         * JSONException for a missing field, while a missing support_available gives false.
         */
        fun parse(j: JSONObject) = HelpPage(
            labels = j.getJSONObject("labels").let { json -> buildMap { json.keys().forEach { put(it, json.optString(it).take(2000)) } } },
            questions = j.objects("questions").take(100).map { item ->
                HelpQuestion(
                    item.getInt("id"),
                    item.getString("category"),
                    item.getString("question").take(500),
                    item.getString("answer").take(10_000),
                )
            },
            supportAvailable = j.optBoolean("support_available"),
        )
    }
}
