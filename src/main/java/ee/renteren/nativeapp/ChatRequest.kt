/*
 * Passes the stored path, the optional JSON input and the query map, with session and language, to
 * the repository chat call.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal class ChatRequest(
    private val model: AccountViewModel,
    private val path: String,
    private val input: JSONObject?,
    private val query: Map<String, String>,
) {
    suspend operator fun invoke(session: String, lang: String): JSONObject =
        model.repository.chat(session, lang, path, input, query)
}
