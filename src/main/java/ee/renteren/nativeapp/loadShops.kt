/*
 * Delegates the shops request, with session, language, optional body and query, to the repository.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal suspend fun loadShops(model: AccountViewModel, session: String, lang: String, input: JSONObject?, query: Map<String, String>): JSONObject =
    model.repository.shops(session, lang, input, query)
