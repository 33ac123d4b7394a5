package ee.renteren.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PauseCircleOutline
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag

@Composable
private fun ColumnScope.OwnListingMenuItems(
    row: OwnListing,
    menu: MutableState<Boolean>,
    action: (String) -> Unit,
    t: (String) -> String,
) {
    // "details" always comes first, followed by the listing's own actions
    val visible = listOf("details") + row.actions.filter { a ->
        a != "details"
    }
    // The menu is closed before action runs, so the action starts with the menu already dismissed.
    // The test tag joins the row id and op, so each item can be told apart per row.
    visible.forEach { op ->
        DropdownMenuItem(
            text = { ActionLabel(t, op) },
            onClick = { menu.value = false; action(op) },
            leadingIcon = {
                Icon(
                    imageVector = ownActionIcon(op),
                    contentDescription = null,
                )
            },
            modifier = Modifier.testTag("my-action-${row.id}-$op"),
        )
    }
}

@Composable
private fun ActionLabel(t: (String) -> String, op: String) {
    // The op itself is the translation key, except "sold", which uses "markSold".
    Text(
        when (op) {
            "sold" -> t("markSold")
            else -> t(op)
        },
        color = if (op == "delete") {
            MaterialTheme.colorScheme.error
        } else {
            // Unspecified leaves the label in the menu item's default text color.
            Color.Unspecified
        },
    )
}

private fun ownActionIcon(action: String): ImageVector {
    // Every op not listed here, "details" included, falls back to the bar chart icon.
    return when (action) {
        "edit" -> Icons.Outlined.Edit
        "view" -> Icons.Outlined.Visibility
        "publish" -> Icons.Outlined.Publish
        "delete" -> Icons.Outlined.DeleteOutline
        "sold" -> Icons.Outlined.CheckCircleOutline
        "pause" -> Icons.Outlined.PauseCircleOutline
        else -> Icons.Outlined.BarChart
    }
}
