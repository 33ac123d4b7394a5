/*
 * Builds two composable lambdas once, as fields of a singleton object, so every use shares the
 * same instance. Neither lambda reads any state, so each always draws the same content.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

/**
 * Singleton composable lambdas used by the help screen.
 */
object HelpScreenLambdas {
    /**
     * Lazy-list item content that shows an indeterminate progress bar stretched to full width. The
     * LazyItemScope receiver is ignored. The cast exposes the Composer and change-flag Int
     * parameters that a composable receiver lambda is invoked with.
     */
    internal val loadingItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -2114356427,
        false,
        @Composable { _: LazyItemScope -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Search glyph with a null content description, so accessibility services treat it as
     * decorative and skip it.
     */
    internal val searchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1101986454,
        false,
        @Composable {
            Icon(
                Icons.Outlined.Search,
                contentDescription = null
            )
        }
    ) as Function2<Composer, Int, Unit>
}
