/*
 * Renders one sort-order filter chip per list index, labelled by passing the sort string through
 * t. The chip is selected when the query's sort equals that string. Tapping it reruns the seller
 * search with only the sort replaced.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.material3.Text

class SellerSortItem(
    private val items: List<String>,
    private val model: SellerViewModel,
    private val state: State<*>,
    private val t: (Any?) -> Any?,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val sort = items[index]
        val selected = sellerScreenState(state).query.sort == sort
        // The handler is rebuilt only when the model, sort or state changes.
        val onSelect = remember(model, sort, state) { SellerSortClick(model, sort, state) }
        RenterenFilterChip(
            selected = selected,
            onClick = onSelect,
            label = { SellerSortLabel(t, sort) },
        )
    }
}

/** Keeps the seller search and category, and changes the order. */
class SellerSortClick(
    private val model: SellerViewModel,
    private val sort: String,
    private val state: State<*>,
) : () -> Unit {
    override fun invoke() = model.search(sellerScreenState(state).query.copy(sort = sort))
}

/** A sort order's label. */
@Composable
fun SellerSortLabel(t: (Any?) -> Any?, sort: String) {
    // A null result from t is shown as the text null.
    Text(t(sort).toString())
}
