package ee.renteren.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of an own listing: status, title, price, action menu and view and favorite counts.
@Composable
private fun ownListingCardContent(
    row: OwnListing,
    surface: Color,
    status: Color,
    enabled: Boolean,
    open: () -> Unit,
    grid: Boolean,
    mutate: (String) -> Unit,
    t: (String) -> String,
    menu: MutableState<Boolean>,
    modifier: Modifier,
) {
    Column(modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            row.statusLabel,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
            color = status,
            modifier =
                Modifier
                    .background(surface, RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
        )
        Text(
            row.title,
            maxLines = 2,
            minLines = if (grid) 2 else 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = open).testTag("my-title-" + row.id),
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted price takes the remaining width, which keeps the menu button at the
            // row's end.
            Text(
                row.price,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Box {
                // When enabled is false, this button cannot open the menu, and the title and
                // counts row ignore taps.
                IconButton(onClick = { menu.value = true }, enabled = enabled, modifier = Modifier.size(48.dp).testTag("my-menu-" + row.id)) {
                    Icon(Icons.Outlined.MoreHoriz, contentDescription = t("actions"), tint = RenterenDesign.Muted)
                }
                // Every item sets menu.value to false before calling mutate, so the menu is closed
                // whatever the action goes on to do. The caller owns this state, so it can also
                // close or reset the menu.
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    if (row.canBoost) {
                        DropdownMenuItem(text = { Text(t("boost")) }, onClick = {
                            menu.value = false
                            mutate("boost")
                        })
                    }
                    if (row.canWholeBoost) {
                        DropdownMenuItem(text = { Text(t("whole_boost")) }, onClick = {
                            menu.value = false
                            mutate("whole_boost")
                        })
                    }
                    if (row.canEdit) {
                        DropdownMenuItem(text = { Text(t("edit")) }, onClick = {
                            menu.value = false
                            mutate("edit")
                        })
                    }
                    // The label key is "republish" but the action passed to mutate is "refresh",
                    // so the two strings do not match.
                    if (row.canRepublish) {
                        DropdownMenuItem(text = { Text(t("republish")) }, onClick = {
                            menu.value = false
                            mutate("refresh")
                        })
                    }
                    if (row.canClose) {
                        DropdownMenuItem(text = { Text(t("close_ad")) }, onClick = {
                            menu.value = false
                            mutate("close")
                        })
                    }
                }
            }
        }
        // The whole counts row is one tap target that sends "details". Its spoken description
        // covers views, favorites and contacts, though only views and favorites are drawn. A
        // missing metric reads as 0.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled) { mutate("details") }
                    .semantics { contentDescription = listOf("views", "favorites", "contacts").joinToString(", ") { key -> "${t(key)}: ${row.metrics[key] ?: 0}" } },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf("views" to Icons.Outlined.Visibility, "favorites" to Icons.Outlined.FavoriteBorder).forEach { (key, icon) ->
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This icon has no description of its own because the parent row's semantics
                    // already announce every count.
                    Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = RenterenDesign.Muted)
                    // Counts of 1000 or more show in whole thousands. With integer counts, 1999
                    // shows as "1k" and 12345 as "12k", since the division truncates.
                    Text(
                        (row.metrics[key] ?: 0).let { if (it >= 1000) "${it / 1000}k" else it.toString() },
                        color = RenterenDesign.Muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
