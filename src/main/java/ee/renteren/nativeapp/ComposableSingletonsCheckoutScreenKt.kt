package ee.renteren.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object `ComposableSingletons$CheckoutScreenKt` {
    /**
     * Lazy-list item content. With no progress value the bar is indeterminate and spans the list
     * width.
     */
    internal val `lambda$_1350421414`: @Composable (LazyItemScope.() -> Unit) = @Composable {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val `lambda$_546104661`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Search, null)
    }
}
