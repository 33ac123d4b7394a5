/*
 * Supplies minus and plus icon content as composable lambdas, each with a one-character content
 * description that screen readers announce.
 */
package ee.renteren.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val minusIconContent: @Composable () -> Unit = {
    Icon(Icons.Outlined.Remove, contentDescription = "−")
}

internal val plusIconContent: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = "+")
}
