package ee.renteren.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Singleton composable lambdas used by the order screen.
 */
object OrderScreenLambdas {
    /**
     * Same full-width indeterminate progress item as on the help screen, but a separate instance.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }

    internal val searchIcon: @Composable () -> Unit =
        @Composable {
            // The search icon is decorative. A null contentDescription means accessibility
            // services skip it.
            Icon(
                Icons.Outlined.Search,
                contentDescription = null
            )
        }
}
