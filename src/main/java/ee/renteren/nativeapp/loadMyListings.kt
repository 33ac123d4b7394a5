/*
 * Delegates the listings request, with session, language, optional body and query, to the
 * repository.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal suspend fun loadMyListings(model: AccountViewModel, session: String, lang: String, input: JSONObject?, query: Map<String, String>): JSONObject =
    model.repository.myListings(session, lang, input, query)
