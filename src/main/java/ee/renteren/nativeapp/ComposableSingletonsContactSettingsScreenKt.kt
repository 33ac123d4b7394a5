package ee.renteren.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object `ComposableSingletons$ContactSettingsScreenKt` {
    /**
     * With no progress argument, this bar animates indefinitely across the full width as a loading
     * row.
     */
    internal val `lambda$_781381412`: @Composable (LazyItemScope.() -> Unit) = @Composable {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    /**
     * A divider row tinted with the shared design line colour instead of the theme default.
     */
    internal val `lambda$362954688`: @Composable (LazyItemScope.() -> Unit) = @Composable {
        HorizontalDivider(
            color = RenterenDesign.line,
        )
    }

    internal val `lambda$_959539030`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Search, null)
    }

    internal val `lambda$37349281`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.LocationOn, null)
    }
}
