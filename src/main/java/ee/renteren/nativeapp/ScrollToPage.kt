/*
 * Animates the pager to the given page index, suspending until the scroll finishes.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun scrollToPage(pager: PagerState, index: Int) {
    pager.animateScrollToPage(index)
}
