/*
 * Binds path, optional JSON input and query so the editor repository call needs only session and
 * language when invoked.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal class ListingEditorJsonCall(
    private val model: AccountViewModel,
    private val path: String,
    private val input: JSONObject?,
    private val query: Map<String, String>,
) {
    suspend operator fun invoke(
        session: String,
        lang: String,
    ): JSONObject = model.repository.editor(session, lang, path, input, query)
}
