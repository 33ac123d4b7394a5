package ee.renteren.nativeapp

/**
 * Holds only the image id; the session is supplied on each call.
 */
internal class ListingEditorImageCall(
    private val model: AccountViewModel,
    private val id: String,
) {
    // The language is accepted to match the other editor calls but not needed here.
    suspend operator fun invoke(session: String, lang: String): ByteArray =
        model.repository.editorImage(session, id)
}
