/*
 * Supplies two decorative icon lambdas, a refresh arrow and an empty checkbox. Each is built once
 * through composableLambdaInstance with tracking off and reused wherever it is referenced. Both
 * keep Icon's default size, since no size modifier is passed.
 */
package ee.renteren.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Singleton composable lambdas used by the my-listings screen.
 */
object MyListingsScreenLambdas {
    /**
     * Refresh icon with a null content description, so screen readers ignore it.
     */
    internal val refreshIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -135643562,
        false,
        @Composable {
            Icon(
                Icons.Outlined.Refresh,
                contentDescription = null
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Outlined empty-checkbox glyph, drawn without a content description. It only ever renders the
     * unchecked look and has no checked variant.
     */
    internal val blankCheckboxIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -116909007,
        false,
        @Composable {
            Icon(
                Icons.Outlined.CheckBoxOutlineBlank,
                contentDescription = null
            )
        }
    ) as Function2<Composer, Int, Unit>
}
