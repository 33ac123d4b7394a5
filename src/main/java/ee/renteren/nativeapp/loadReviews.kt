/*
 * Delegates the reviews request, with session, language, optional body and query, to the
 * repository.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal suspend fun loadReviews(model: AccountViewModel, session: String, lang: String, input: JSONObject?, query: Map<String, String>): JSONObject =
    model.repository.reviews(session, lang, input, query)
