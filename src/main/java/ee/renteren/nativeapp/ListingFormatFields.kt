/*
 * Builds the format-specific part of a listing editor and a read-only summary of it, both driven
 * by the schema's "formats" object. listingFormatFields adds LazyColumn items for one of two
 * exclusive branches, auction fields or booking fields, and then adds goods-specific fields on
 * their own. BookingRow edits one entry of a booking JSON array. The handlers written here never
 * change a value in place: they build a new number, string, JSONObject or JSONArray and pass it to
 * session.set. ListingFormatPreview reads the same value keys back from EditorState and turns them
 * into label/value pairs shown in a card.
 */
package ee.renteren.nativeapp

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds list items only and returns early, adding nothing, when the schema has no "formats" object.
 * The auction branch takes priority over booking, while the goods block at the end runs after
 * either one.
 */
internal fun LazyListScope.listingFormatFields(
    s: EditorState,
    session: ListingEditorSession,
    language: String,
    schema: JSONObject
) {
    val formats = schema.optJSONObject("formats") ?: return
    // Booking terms of an existing listing are locked, so its fields are shown disabled.
    val state = if (s.listingId > 0 && formats.optBoolean("booking"))
        // Only this local copy is marked busy and s stays unchanged, so the lock reaches the
        // controls built below through their enabled = !state.busy arguments and the state handed
        // to EditorText.
        s.copy(busy = true)
    else s
    // This is a plain lambda rather than a remembered one because a LazyListScope builder is not a
    // composable context.
    val text: (String) -> String = { key -> EditorCopy.text(language, key) }
    // The raw price_type value is compared, so any other value, including a blank one, falls
    // through to the booking check.
    val auction = state.value("price_type") == "auction"
    if (auction) {
        item {
            FormatHeading(text("auction"))
            Text(text("auction_hint"), color = RenterenDesign.muted)
        }
        item {
            // The label includes the allowed range from the schema, defaulting to 1 and 30, so a
            // schema without these keys gives a label ending in "(1–30)".
            EditorText(
                state,
                "auction_days",
                "${text("auction_days")} (${formats.optInt("auction_min_days", 1)}–${formats.optInt("auction_max_days", 30)})",
                4,
                session,
                keyboardType = KeyboardType.Number
            )
        }
        item {
            EditorText(state, "auction_sale_price", text("auction_sale_price"), 12, session, keyboardType = KeyboardType.Decimal)
        }
        item {
            // The step is shown as read-only text; a missing "auction_step" makes optString return
            // an empty string, which leaves only the currency code after the colon.
            Text(
                "${text("auction_step")}: ${formats.optString("auction_step")} ${state.value("price_currency_code")}",
                style = MaterialTheme.typography.bodySmall
            )
        }
    } else if (formats.optBoolean("booking")) {
        item {
            FormatHeading(text("booking"))
            // Existing listings (listingId > 0) get the locked-terms message instead of the
            // general hint.
            Text(text(if (state.listingId > 0) "booking_terms_locked" else "booking_hint"), color = RenterenDesign.muted)
        }
        item {
            // The toggle stores the flag as the number 1 or 0, which is what state.number is
            // compared against here and in the preview. remember(session) keeps the same handler
            // across recompositions until the session changes.
            EditorToggle(
                text("booking_full_payment_status"),
                state.number("booking_full_payment_status") == 1,
                !state.busy,
                remember(session) {
                    { value: Boolean -> session.set("booking_full_payment_status", if (value) 1 else 0) }
                }
            )
        }
        // The prepayment percentage is asked for only while full payment is off, meaning the flag
        // reads 0.
        if (state.number("booking_full_payment_status") == 0) item {
            EditorText(state, "booking_prepayment_percent", text("booking_prepayment_percent"), 3, session, keyboardType = KeyboardType.Number)
        }
        item {
            EditorToggle(
                text("booking_deposit_status"),
                state.number("booking_deposit_status") == 1,
                !state.busy,
                remember(session) {
                    { value: Boolean -> session.set("booking_deposit_status", if (value) 1 else 0) }
                }
            )
        }
        // The deposit amount field appears only while the deposit flag is 1.
        if (state.number("booking_deposit_status") == 1) item {
            EditorText(state, "booking_deposit_amount", text("booking_deposit_amount"), 12, session, keyboardType = KeyboardType.Decimal)
        }
        // The guest limit is added only when the goods type is "realty"; every booking listing
        // gets the minimum and maximum days.
        val keys = buildList {
            add("booking_min_days")
            add("booking_max_days")
            if (formats.optString("goods") == "realty") add("booking_max_guests")
        }
        keys.forEach { key ->
            item { EditorText(state, key, text(key), 5, session, keyboardType = KeyboardType.Number) }
        }
        item {
            FormatHeading(text("booking_week_days_price"))
            Text(text("base_price_hint"), style = MaterialTheme.typography.bodySmall)
        }
        // Reads the weekday price map from the editor values; a missing or non-object entry falls
        // back to an empty object, so all seven fields start blank.
        val weekdays = JSONObject(state.values).optJSONObject("booking_week_days_price") ?: JSONObject()
        (1..7).forEach { day ->
            item {
                // java.time numbers days from 1 for Monday to 7 for Sunday, and the name is
                // localised to the editor language.
                val label = DayOfWeek.of(day).getDisplayName(TextStyle.FULL, Locale.forLanguageTag(language))
                // Each edit copies the map through toString so the captured weekdays object stays
                // untouched, then stores the value under the day number cut to 12 characters. For
                // example, typing 45 on Wednesday sets key "3" to "45" and keeps the other days'
                // entries.
                OutlinedTextField(
                    value = weekdays.optString(day.toString()),
                    onValueChange = remember(session, weekdays, day) {
                        { value: String ->
                            val updated = JSONObject(weekdays.toString()).put(day.toString(), value.take(12))
                            session.set("booking_week_days_price", updated)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("booking-day-$day"),
                    enabled = !state.busy,
                    label = { Text(label) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
            }
        }
        // Special days and additional services share one layout: a heading, an optional validation
        // error for that key, one card per entry, and an add button.
        listOf("booking_special_days", "booking_additional_services").forEach { key ->
            item {
                FormatHeading(text(key))
                state.validation[key]?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            // A missing array is treated as empty, so only the heading and the add button are
            // shown.
            val rows = JSONObject(state.values).optJSONArray(key) ?: JSONArray()
            (0 until rows.length()).forEach { index ->
                item { BookingRow(key, index, rows, session, state.busy, text) }
            }
            // The add button disappears once 30 entries exist. A new special day is appended as
            // {"date":"","price":""}, and a new service uses "name" in place of "date".
            if (rows.length() < 30) item {
                OutlinedButton(
                    onClick = remember(session, key, rows) {
                        {
                            val updated = JSONArray(rows.toString()).put(
                                JSONObject().put(if (key == "booking_special_days") "date" else "name", "").put("price", "")
                            )
                            session.set(key, updated)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("add-$key"),
                    enabled = !state.busy
                ) { Text(text("add")) }
            }
        }
    }
    // The goods type is checked separately from the branches above, so an auction for electronic
    // goods shows both sections; any other goods value adds nothing.
    when (formats.optString("goods")) {
        "electronic_goods" -> {
            item {
                FormatHeading(text("digital"))
                Text(text("digital_hint"), color = RenterenDesign.muted)
            }
            item { EditorText(state, "external_content", text("external_content"), 2000, session, multiline = true) }
        }
        "partner_link" -> {
            item { FormatHeading(text("partner")) }
            item {
                EditorText(state, "partner_link", text("partner_link"), 2048, session, keyboardType = KeyboardType.Uri)
            }
            item { EditorText(state, "partner_button_name", text("partner_button_name"), 60, session) }
            item {
                // The stored value is the hex colour string, and each option's label comes from
                // the copy text.
                EditorChoice(
                    text("partner_button_color"),
                    state.value("partner_button_color"),
                    listOf(
                        "#000000" to text("color_black"),
                        "#2196f3" to text("color_blue"),
                        "#4caf50" to text("color_green"),
                        "#f44336" to text("color_red")
                    ),
                    !state.busy,
                    remember(session) { { value: String -> session.set("partner_button_color", value) } }
                )
            }
        }
    }
}

/**
 * Bold title with top padding that separates the format sections.
 */
@Composable
private fun FormatHeading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Edits the entry at index in rows for the array named by key. Special days get a date picker
 * button and services get a name field; both get a price field and a remove button.
 */
@Composable
private fun BookingRow(
    key: String,
    index: Int,
    rows: JSONArray,
    session: ListingEditorSession,
    busy: Boolean,
    text: (String) -> String
) {
    val row = rows.getJSONObject(index)
    val special = key == "booking_special_days"
    val field = if (special) "date" else "name"
    val context = LocalContext.current
    // Rebuilds the whole array from its JSON text before changing one field, so the rows object
    // captured by composition stays unchanged and session.set receives a new array.
    fun change(name: String, value: String) {
        val updated = JSONArray(rows.toString())
        updated.getJSONObject(index).put(name, value)
        session.set(key, updated)
    }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (special) OutlinedButton(
                onClick = remember(row, context, rows, index, session, key) {
                    {
                        // A blank or unparsable stored date makes the picker open on today.
                        val current = runCatching { LocalDate.parse(row.optString("date")) }.getOrElse { LocalDate.now() }
                        // DatePickerDialog uses months counted from 0, hence the -1 here and the
                        // +1 in the callback. Month index 2 becomes March, which is stored as an
                        // ISO yyyy-MM-dd string.
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                change("date", LocalDate.of(year, month + 1, day).toString())
                            },
                            current.year,
                            current.monthValue - 1,
                            current.dayOfMonth
                        ).show()
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("booking-date-$index"),
                enabled = !busy
            ) { Text(row.optString("date").ifBlank { text("choose_date") }) } else OutlinedTextField(
                value = row.optString(field),
                onValueChange = remember(rows, index, session, key, field) { { value: String -> change(field, value.take(120)) } },
                modifier = Modifier.fillMaxWidth().testTag("booking-service-$index"),
                enabled = !busy,
                label = { Text(text("service_name")) },
                singleLine = true
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The price is kept as text cut to 12 characters; the decimal keyboard is the only
                // input limit applied here.
                OutlinedTextField(
                    value = row.optString("price"),
                    onValueChange = remember(rows, index, session, key) { { value: String -> change("price", value.take(12)) } },
                    modifier = Modifier.weight(1f).testTag("$key-price-$index"),
                    enabled = !busy,
                    label = { Text(text("price")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // The array is rebuilt without the chosen entry, so every later entry moves down
                // one index and takes that index's test tags.
                IconButton(
                    onClick = remember(rows, index, session, key) {
                        {
                            val updated = JSONArray()
                            for (i in 0 until rows.length()) if (i != index) updated.put(rows.getJSONObject(i))
                            session.set(key, updated)
                        }
                    },
                    modifier = Modifier.testTag("remove-$key-$index"),
                    enabled = !busy
                ) { Icon(Icons.Outlined.DeleteOutline, text("remove")) }
            }
        }
    }
}

/**
 * Shows a read-only summary of the format settings and renders nothing when the schema has no
 * formats or no rows are collected.
 */
@Composable
internal fun ListingFormatPreview(s: EditorState, language: String) {
    // Unlike the editor function, this parses the schema from s.schema itself.
    val formats = JSONObject(s.schema).optJSONObject("formats") ?: return
    val text: (String) -> String = remember(language) { { key -> EditorCopy.text(language, key) } }
    val rows = mutableListOf<Pair<String, String>>()
    if (s.value("price_type") == "auction") {
        rows.add(text("auction_days") to s.value("auction_days"))
        if (s.value("auction_sale_price").isNotBlank()) rows.add(text("auction_sale_price") to
            "${s.value("auction_sale_price")} ${s.value("price_currency_code")}")
    } else if (formats.optBoolean("booking")) {
        // Shows "100%" when the full-payment flag is 1. Otherwise it shows the prepayment value
        // followed by %, so a flag of 0 with "30" shows "30%".
        rows.add(text("booking_full_payment_status") to if (s.number("booking_full_payment_status") == 1) "100%" else "${s.value("booking_prepayment_percent")}%")
        if (s.number("booking_deposit_status") == 1) rows.add(text("booking_deposit_amount") to "${s.value("booking_deposit_amount")} ${s.value("price_currency_code")}")
        // The guest limit is listed whenever it is non-blank, whatever the goods type.
        listOf("booking_min_days", "booking_max_days", "booking_max_guests").forEach { key ->
            if (s.value(key).isNotBlank()) rows.add(text(key) to s.value(key))
        }
        // Only weekdays with a non-blank price produce a row, each labelled with the localised day
        // name.
        val days = JSONObject(s.values).optJSONObject("booking_week_days_price") ?: JSONObject()
        (1..7).forEach { day ->
            if (days.optString(day.toString()).isNotBlank()) rows.add(
                DayOfWeek.of(day).getDisplayName(TextStyle.FULL, Locale.forLanguageTag(language)) to
                    "${days.optString(day.toString())} ${s.value("price_currency_code")}"
            )
        }
        // Each object returned for a key becomes one row, with the date or name as its label and
        // the price plus currency code as its value.
        listOf("booking_special_days", "booking_additional_services").forEach { key ->
            JSONObject(s.values).objects(key).forEach { row ->
                rows.add(row.optString(if (key == "booking_special_days") "date" else "name") to
                    "${row.optString("price")} ${s.value("price_currency_code")}")
            }
        }
    }
    if (formats.optString("goods") == "electronic_goods")
        // Shows only whether external content has been entered, not the content itself.
        rows.add(text("digital") to text(if (s.value("external_content").isNotBlank()) "digital_ready" else "digital_missing"))
    if (formats.optString("goods") == "partner_link") rows.add(text("partner") to s.value("partner_link"))
    // The card is skipped entirely when no rows were collected.
    if (rows.isNotEmpty()) OutlinedCard(Modifier.fillMaxWidth().testTag("format-preview")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            rows.forEach { (label, value) ->
                Text(label, color = RenterenDesign.muted, style = MaterialTheme.typography.labelMedium)
                Text(value)
            }
        }
    }
}
