/*
 * Binds draft, request and bytes so the repository's editorPhoto call needs only session and
 * language when invoked.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal class ListingEditorPhotoCall(
    private val model: AccountViewModel,
    private val draft: String,
    private val request: String,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke(
        session: String,
        lang: String,
    ): JSONObject =
        model.repository.editorPhoto(session, lang, draft, request, bytes)
}
