/*
 * Builds the account screen's static layout as a composable lambda held in a value, so callers
 * invoke it rather than call a named function. It stacks the wordmark above one row of three
 * outlined icons and has no state, input or click handling.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val accountScreenLayout: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        RenterenWordmark()
        // Icons sit 14 dp apart and align to the row's top. All three share one tint, so changing
        // the action color recolors them together, and their null descriptions leave them
        // unannounced by screen readers.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.FavoriteBorder, contentDescription = null, tint = RenterenDesign.action)
            Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null, tint = RenterenDesign.action)
            Icon(Icons.Outlined.VerifiedUser, contentDescription = null, tint = RenterenDesign.action)
        }
    }
}
