/*
 * Renders one tab chip per list index. A chip is selected when the screen state's section equals
 * its tab string, and tapping it asks the model to select that tab. The label joins t's text for
 * the tab with a count taken from page.seller.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class SellerTabItem(
    private val items: List<String>,
    private val page: SellerPage,
    private val model: SellerViewModel,
    private val state: State<*>,
    private val t: (Any?) -> Any?,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val tab = items[index]
        // Only the known tabs show a count
        val count = when (tab) {
            "active" -> page.seller.active
            "sold" -> page.seller.sold
            "reviews" -> page.seller.reviews
            else -> null
        }
        val selected = sellerScreenState(state).section == tab
        // The handler captures no state, so it is keyed only on model and tab.
        val onSelect = remember(model, tab) { SellerTabClick(model, tab) }
        RenterenFilterChip(
            selected = selected,
            onClick = onSelect,
            label = { SellerTabLabel(t, tab, count) },
            modifier = Modifier.testTag("seller-tab-$tab"),
        )
    }
}

/** Switches the seller page to one tab. */
class SellerTabClick(private val model: SellerViewModel, private val tab: String) : () -> Unit {
    override fun invoke() = model.select(tab)
}

/** A tab's label, followed by its count when the tab has one. */
@Composable
fun SellerTabLabel(t: (Any?) -> Any?, tab: String, count: Int?) {
    // listOfNotNull drops a null count, so an active tab with a count of 3 shows t's text, a
    // space, then 3, while an unknown tab shows only t's text.
    Text(listOfNotNull(t(tab), count).joinToString(" "))
}
