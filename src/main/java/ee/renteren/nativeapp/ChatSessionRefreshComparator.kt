/*
 * Orders chat messages by id, highest first; a null message throws.
 */
package ee.renteren.nativeapp

import kotlin.comparisons.compareValues

class ChatSessionRefreshComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage?, b: ChatMessage?): Int = compareValues(b!!.id, a!!.id)
}
