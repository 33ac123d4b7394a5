package ee.renteren.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Draws one category filter chip for a list index.
 */
class SellerCategoryItem(
    private val items: List<SellerCategory>,
    private val model: SellerViewModel,
    private val state: State<*>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val category = items[index]
        // A chip is selected when the query category equals this category's id.
        val selected = sellerScreenState(state).query.category == category.id
        // Keyed on model, state and category, so the handler is rebuilt when any of them changes.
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
