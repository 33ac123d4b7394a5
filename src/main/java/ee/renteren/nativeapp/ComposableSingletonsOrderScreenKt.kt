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
 * Singleton composable lambdas used by the order screen.
 */
object ComposableSingletonsOrderScreenKt {
    /**
     * Same full-width indeterminate progress item as on the help screen, but a separate instance
     * with its own key.
     */
    internal val lambda1418903536: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1418903536,
        false,
        @Composable { _: LazyItemScope -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda1272794336: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1272794336,
        false,
        @Composable {
            // The search icon is decorative. A null contentDescription means accessibility
            // services skip it.
            Icon(
                Icons.Outlined.Search,
                contentDescription = null
            )
        }
    ) as Function2<Composer, Int, Unit>
}
