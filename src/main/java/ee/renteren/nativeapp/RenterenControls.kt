/*
 * Wraps the Material 3 filter chip so that every chip in the app looks the same. The label gets
 * the label-large text style, bold when selected and medium otherwise. The chip has a minimum
 * height of 48dp, 12dp rounded corners, and colors and border taken from RenterenDesign. Click
 * handling, enabled state and icons pass straight through to FilterChip.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RenterenFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // Selection drives the label weight, the container and label colors, and the border, which
    // grows from 1dp to 1.5dp and switches from the line color to the action color.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            ProvideTextStyle(
                MaterialTheme.typography.labelLarge.copy(
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                ),
            ) {
                // Adds 6dp above and below the caller's label and nothing at the sides, so
                // horizontal spacing is left to the chip.
                Box(
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    label()
                }
            }
        },
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        shape = RoundedCornerShape(12.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.White,
            labelColor = RenterenDesign.ink,
            selectedContainerColor = RenterenDesign.pale,
            selectedLabelColor = RenterenDesign.action,
            selectedLeadingIconColor = RenterenDesign.action,
        ),
        border = BorderStroke(
            width = (if (selected) 1.5f else 1f).dp,
            color = if (selected) RenterenDesign.action else RenterenDesign.line,
        ),
    )
}
