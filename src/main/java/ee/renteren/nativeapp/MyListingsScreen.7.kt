package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 * Content of the bottom sheet for one of the user's own listings. It lays
 * out the title, price, status, metrics and the message and edit actions.
 */
@Composable
private fun ColumnScope.DetailSheet(
    row: OwnListing,
    t: (String) -> String,
    language: String,
    edit: (OwnListing) -> Unit,
    messages: () -> Unit,
    details: MutableState<OwnListing?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(row.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("${row.price} · ${row.statusLabel}", color = RenterenDesign.action)
        Text(
            "${t("number")} ${row.number} · ${profileDate(row.date, language)}",
            style = MaterialTheme.typography.bodySmall,
        )
        // A blank reason adds no row at all.
        if (row.reason.isNotBlank()) Text(row.reason, color = MaterialTheme.colorScheme.error)
        // The four counters shown to the holder.
        listOf("views", "favorites", "contacts", "messages").forEach { key ->
            Row {
                // The label takes the remaining width, which pushes the count to the row's end.
                Text(t(key), modifier = Modifier.weight(1f))
                // A counter missing from the metrics map is shown as 0, never left blank.
                Text("${row.metrics[key] ?: 0}", fontWeight = FontWeight.Bold)
            }
        }
        // The open-messages action appears only when the messages counter is above zero; a listing
        // with no such key counts as zero and shows no button.
        if ((row.metrics["messages"] ?: 0) > 0) {
            // The detail state is cleared before the handler runs, so the sheet's listing is
            // dropped ahead of the switch to messages; the edit button below keeps the same order.
            TextButton(onClick = {
                details.value = null
                messages()
            }) {
                Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(t("openMessages"))
            }
        }
        if ("edit" in row.actions) {
            TextButton(onClick = {
                details.value = null
                edit(row)
            }, modifier = Modifier.testTag("my-details-edit")) {
                Icon(Icons.Outlined.Edit, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(t("edit"))
            }
        }
        // Auctions that can no longer be edited say so instead of offering the edit button.
        if (row.auction && "edit" !in row.actions) {
            Text(
                EditorCopy.text(language, "auction_edit_locked"),
                style = MaterialTheme.typography.bodySmall,
                color = RenterenDesign.muted,
            )
        }
    }
}
