/*
 * Keeps four fixed composable lambdas: one text label and three outlined icons. They are created
 * when the object is first accessed and then shared by every caller. Each is wrapped by
 * composableLambdaInstance with its own integer key and with tracking turned off. None reads
 * state, so their output never changes between recompositions.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton composable lambdas used by the main activity.
 */
object MainActivityLambdas {

    /**
     * Row-scoped slot content that renders the literal label OK. The RowScope receiver is accepted
     * but unused.
     */
    internal val okLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        319799693,
        false,
        @Composable { _: RowScope -> Text("OK") }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Decorative category icon fixed at 18 dp. Its null content description keeps it out of
     * accessibility output.
     */
    internal val categoryIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        278237110,
        false,
        @Composable {
            Icon(
                Icons.Outlined.Category,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Bookmarks icon at the same 18 dp as categoryIcon, also without a content description.
     */
    internal val bookmarksIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -41928581,
        false,
        @Composable {
            Icon(
                Icons.Outlined.Bookmarks,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Tune icon drawn slightly smaller than the other two, at 16 dp instead of 18 dp, and likewise
     * without a content description.
     */
    internal val tuneIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -151162491,
        false,
        @Composable {
            Icon(
                Icons.Outlined.Tune,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
    ) as Function2<Composer, Int, Unit>
}
