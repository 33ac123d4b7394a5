/*
 * Holds composable lambdas that each draw one outlined Material icon without a content
 * description, so accessibility services skip them.
 */
package ee.renteren.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val browseSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
}

internal val browseChevronIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ChevronRight, contentDescription = null)
}

/**
 * Renders the same glyph as browseSearchIcon; changing one does not change the other.
 */
internal val browseSearchFieldIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
}
