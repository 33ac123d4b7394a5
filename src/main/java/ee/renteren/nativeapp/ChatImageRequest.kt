/*
 * Fetches the chat image bytes for the stored id, giving the repository only the session.
 */
package ee.renteren.nativeapp

internal class ChatImageRequest(
    private val model: AccountViewModel,
    private val id: String,
) {
    suspend operator fun invoke(session: String, lang: String): ByteArray =
        model.repository.chatImage(session, id)
}
