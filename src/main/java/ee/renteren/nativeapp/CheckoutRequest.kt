/*
 * Forwards the optional JSON input and query map to the repository checkout call and returns its
 * JSON reply.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal class CheckoutRequest(
    private val model: AccountViewModel,
    private val input: JSONObject?,
    private val query: Map<String, String>,
) {
    suspend operator fun invoke(session: String, lang: String): JSONObject =
        model.repository.checkout(session, lang, input, query)
}
