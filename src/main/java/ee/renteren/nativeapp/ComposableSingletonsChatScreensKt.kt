package ee.renteren.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * These icon lambdas are shared, and the null content description keeps screen readers from
 * announcing the icons.
 */
internal object `ComposableSingletons$ChatScreensKt` {
    internal val `lambda$_486207139`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Block, null)
    }

    internal val `lambda$_1973973178`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Archive, null)
    }

    internal val `lambda$1683201369`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Search, null)
    }
}
