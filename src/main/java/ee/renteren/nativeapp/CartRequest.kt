/*
 * Calls the repository chat endpoint at the fixed path "cart" with the stored input and an empty
 * query map.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal class CartRequest(
    private val model: AccountViewModel,
    private val input: JSONObject?,
) {
    suspend operator fun invoke(session: String, lang: String): JSONObject =
        model.repository.chat(session, lang, "cart", input, emptyMap())
}
