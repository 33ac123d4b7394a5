/*
 * Holds chat screen icon slots as composable lambdas in a singleton, created once and shared; each
 * draws one outlined Material icon.
 */
package ee.renteren.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ChatScreenIcons {
    internal val block: @Composable () -> Unit = @Composable {
        // A null content description gives the icon no label for accessibility services.
        Icon(Icons.Outlined.Block, null)
    }

    internal val archive: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Archive, null)
    }

    internal val search: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Search, null)
    }
}
