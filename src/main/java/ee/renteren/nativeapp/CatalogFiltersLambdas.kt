/*
 * Keeps catalog filter slot content as composable lambdas in a singleton, so each one is created
 * once and shared; three draw a search icon, one draws a loading bar.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object CatalogFiltersLambdas {
    internal val textSearchIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Search, null)
    }

    /**
     * Its LazyItemScope receiver lets it be passed straight to a lazy list as item content, where
     * it fills the row width.
     */
    internal val optionLoadingItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val optionSearchIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Search, null)
    }

    internal val categorySearchIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Search, null)
    }
}
