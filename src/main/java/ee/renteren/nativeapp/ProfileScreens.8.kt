package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// A labelled field whose outlined button opens a dropdown menu of the field's options.
@Composable
private fun ProfileSelect(
    field: ProfileField,
    selected: String,
    enabled: Boolean,
    change: (String) -> Unit,
) {
    // Keyed on field.key, so the open state resets to closed when this slot is reused for a
    // different field.
    var expanded by remember(field.key) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text(field.label, color = RenterenDesign.muted, style = MaterialTheme.typography.labelLarge)
        // The Box anchors the dropdown menu to the button.
        Box {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("profile-field-${field.key}"),
                enabled = enabled,
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // Shows the label of the first option whose value equals selected. If nothing
                // matches, the button shows empty text beside the arrow.
                Text(
                    field.options.firstOrNull { it.value == selected }?.label.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = RenterenDesign.ink,
                )
                Icon(Icons.Outlined.ExpandMore, null)
            }
            DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                // The selection is not held here. change reports the picked value, and the caller
                // must pass it back as selected before the label and check mark update. Options
                // sharing a value share a test tag.
                field.options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = { change(option.value); expanded = false },
                        modifier = Modifier.testTag("profile-option-${field.key}-${option.value}"),
                        trailingIcon = {
                            if (option.value == selected) Icon(Icons.Outlined.Check, null, tint = RenterenDesign.action)
                        },
                    )
                }
            }
        }
    }
}
