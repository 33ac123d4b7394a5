/*
 * Renders one category filter chip per list index. The chip is selected when the screen state's
 * query category equals the category id. Tapping it reruns the seller search with that query and
 * only the category replaced.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.material3.Text

class SellerCategoryItem(
    private val items: List<SellerCategory>,
    private val model: SellerViewModel,
    private val state: State<*>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val category = items[index]
        val selected = sellerScreenState(state).query.category == category.id
        // Keyed on model, state and category, so the chip keeps one click handler across
        // recompositions until one of them changes.
        val onClick = remember(model, state, category) {
            SellerCategoryClick(model, category, state)
        }
        RenterenFilterChip(
            selected = selected,
            onClick = onClick,
            label = { SellerCategoryLabel(category) },
        )
    }
}

/** Keeps the seller search and sort, and narrows it to one category. */
class SellerCategoryClick(
    private val model: SellerViewModel,
    private val category: SellerCategory,
    private val state: State<*>,
) : () -> Unit {
    /**
     * The query is read when the chip is clicked, not when it was composed.
     */
    override fun invoke() = model.search(sellerScreenState(state).query.copy(category = category.id))
}

/** A category's name with its listing count. */
@Composable
fun SellerCategoryLabel(category: SellerCategory) {
    Text("${category.name} (${category.count})")
}
