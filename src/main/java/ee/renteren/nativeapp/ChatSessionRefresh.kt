/*
 * Fetches either one page of the chat inbox or the messages of one conversation through the
 * session, then merges the result into the session's shared state flow. Each refresh carries the
 * generation and sequence values it was created with. After the request it compares them with the
 * session's current values and drops the result if they no longer match. Failures set an error
 * unless the refresh is quiet and data is already shown.
 */
package ee.renteren.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class ChatSessionRefresh(
    private val thread: ChatThread?,
    private val session: ChatSession,
    private val page: Int,
    private val queryText: String,
    private val filter: String,
    private val generation: Int,
    private val sequence: Int,
    private val older: Boolean,
    private val quiet: Boolean
) {
    suspend fun refresh() {
        try {
            if (thread == null) {
                val result = session.request("chats", null, mapOf("page" to page.toString(), "q" to queryText, "filter" to filter))
                val items = result.getJSONArray("items").let { array -> (0 until array.length()).map { ChatConversation.parse(array.getJSONObject(it)) } }
                // This check runs after the request returns, so a response that arrives after a
                // newer refresh started cannot overwrite newer state.
                if (generation != session.generation || sequence != session.refreshSequence) return
                session.mutable.update { current ->
                    val merged = if (older) current.inbox + items else items
                    // distinctBy keeps the first occurrence, so when loading older pages the inbox
                    // entries already held win over duplicates from the new page.
                    current.copy(inbox = merged.distinctBy { it.id }, page = page, hasMore = result.getBoolean("has_more"), loading = false)
                }
            } else {
                val fields = mutableMapOf("id" to thread.conversation.id.toString())
                // Requests messages below the smallest loaded id; with no messages loaded, this
                // sends 0.
                if (older) fields["before"] = (thread.messages.minOfOrNull { it.id } ?: 0L).toString()
                val result = ChatThread.parse(session.request("chat", null, fields))
                if (generation != session.generation || sequence != session.refreshSequence) return
                session.mutable.update { current ->
                    val existing = current.thread?.messages.orEmpty()
                    val fetchedMinId = result.messages.minOfOrNull { it.id } ?: 0L
                    // Older local messages are kept only when the server reports more pages below the fetched one
                    val messages = if (older) existing + result.messages else result.messages + existing.filter { result.hasMore && it.id < fetchedMinId }
                    // Messages are sorted newest first. hasMore comes from the server when loading
                    // older messages or when 40 or fewer are held; otherwise the previous flag is
                    // kept.
                    current.copy(thread = result.copy(messages = messages.distinctBy { it.id }.sortedByDescending { it.id }, hasMore = if (older || existing.size <= 40) result.hasMore else current.thread?.hasMore == true), loading = false)
                }
            }
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation is not turned into an error message.
            throw exception
        } catch (exception: Exception) {
            if (generation == session.generation && sequence == session.refreshSequence) session.mutable.update { current ->
                current.copy(loading = false, error = if (quiet && (current.inbox.isNotEmpty() || current.thread != null)) current.error else session.code(exception))
            }
        } finally {
            // Only the refresh that still matches clears the flag, so a stale refresh never resets
            // it while a newer one is running.
            if (generation == session.generation && sequence == session.refreshSequence) session.refreshing = false
        }
    }
}
