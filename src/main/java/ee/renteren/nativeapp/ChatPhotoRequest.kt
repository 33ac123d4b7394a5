/*
 * Uploads the stored photo bytes for the numeric id through the repository and returns the
 * resulting ChatAsset.
 */
package ee.renteren.nativeapp

internal class ChatPhotoRequest(
    private val model: AccountViewModel,
    private val id: Int,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke(session: String, lang: String): ChatAsset =
        model.repository.chatPhoto(session, lang, id, bytes)
}
