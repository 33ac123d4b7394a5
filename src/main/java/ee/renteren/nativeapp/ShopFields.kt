/*
 * Builds the Compose controls that edit and display a shop's opening hours, held as an org.json
 * tree with a mode, a timezone, a week array and a list of date-range exceptions. No control
 * changes the tree it receives. Each edit copies the affected object or array, changes the copy
 * and passes the whole new value up through a change callback, so the caller owns the state and
 * must pass the new tree back in. ShopHoursFields uses ShopDay for each weekday and each
 * exception, and ShopDay uses ShopTime. ShopHoursRead and shopDayText render the same tree as
 * text.
 */
package ee.renteren.nativeapp

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copies through serialisation, so nested objects and arrays in the result are independent of the
 * source; every edit in this file starts from a copy like this.
 */
fun JSONObject.copyJson(): JSONObject = JSONObject(toString())

/**
 * Gives each entry as a string, or an empty list when the key is missing or is not an array, since
 * optJSONArray returns null in both cases.
 */
fun JSONObject.strings(key: String): List<String> {
  val array = optJSONArray(key) ?: return emptyList()
  return List(array.length()) { index -> array.optString(index) }
}

/**
 * The label is also the test tag unless tag is given; minLines of 1 makes the field single-line,
 * and a larger value lets it grow.
 */
@Composable
fun ShopField(
  label: String,
  value: String,
  enabled: Boolean = true,
  maxLength: Int = 2_000,
  minLines: Int = 1,
  tag: String = label,
  onChange: (String) -> Unit,
) {
  // Every edit is cut to maxLength characters before it reaches onChange, so pasted text over
  // 2 000 characters is truncated.
  val limited: (String) -> Unit =
    remember(onChange, maxLength) {
      { value: String -> onChange(value.take(maxLength)) }
    }
  OutlinedTextField(
    value = value,
    onValueChange = limited,
    modifier = Modifier.fillMaxWidth().testTag(tag),
    enabled = enabled,
    label = { Text(label) },
    singleLine = minLines == 1,
    minLines = minLines,
  )
}

/**
 * Groups related fields on a rounded, tinted surface with 16 dp padding and 12 dp between
 * children.
 */
@Composable
fun ShopPanel(content: @Composable ColumnScope.() -> Unit) {
  Surface(
    shape = MaterialTheme.shapes.large,
    color = MaterialTheme.colorScheme.surfaceContainerLow,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      content = content,
    )
  }
}

@Composable
fun ShopDate(label: String, value: String, enabled: Boolean = true, change: (String) -> Unit) {
  val context = LocalContext.current
  val pick =
    remember(context, value, change) {
      {
        // Blank or unparsable text opens the picker on today instead of failing; LocalDate.parse
        // accepts the yyyy-MM-dd form that the callback writes back.
        val date = runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now())
        // The dialog counts months from 0 while LocalDate counts from 1, hence the minus one going
        // in and the plus one coming out: March is monthValue 3, is shown as 2, comes back as 2
        // and is stored as 3.
        DatePickerDialog(
          context,
          { _, year, month, day -> change(LocalDate.of(year, month + 1, day).toString()) },
          date.year,
          date.monthValue - 1,
          date.dayOfMonth,
        )
          .show()
      }
    }
  OutlinedButton(onClick = pick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
    Text("$label · ${value.ifBlank { "—" }}")
  }
}

@Composable
fun ShopTime(label: String, value: String, enabled: Boolean = true, change: (String) -> Unit) {
  val context = LocalContext.current
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(label, style = MaterialTheme.typography.labelMedium)
    val pick =
      remember(value, context, change) {
        {
          // The hour before the colon is clamped to 0–23 and falls back to 9, so "24:00" from the
          // end-of-day button opens at 23:00, and a blank value opens at 09:00.
          val hour = value.substringBefore(':').toIntOrNull()?.coerceIn(0, 23) ?: 9
          val minute = value.substringAfter(':').toIntOrNull() ?: 0
          // The result is zero-padded with Locale.ROOT, so hour 7 and minute 5 become "07:05" with
          // ASCII digits on any device locale.
          TimePickerDialog(
            context,
            { _, hour, minute -> change(String.format(Locale.ROOT, "%02d:%02d", hour, minute)) },
            hour,
            minute,
            true,
          )
            .show()
        }
      }
    OutlinedButton(onClick = pick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
      Text(value, maxLines = 1)
    }
  }
}

/**
 * Edits one day by sending a full replacement day object to change; the type shows as closed when
 * absent.
 */
@Composable
private fun ShopDay(day: JSONObject, t: (String) -> String, enabled: Boolean, change: (JSONObject) -> Unit) {
  EditorChoice(
    t("hours_type"),
    day.optString("type", "closed"),
    listOf("closed", "hours", "all_day").map { value -> value to t(value) },
    enabled,
    remember(change, day) {
      { value: String ->
        val updated = day.copyJson().put("type", value)
        // Keep one or two existing slots, otherwise start with a default slot.
        if (value == "hours" && updated.optJSONArray("slots")?.length() != 1 && updated.optJSONArray("slots")?.length() != 2) {
          // For example, switching a closed day with "slots":[] to hours gives it one 09:00–18:00
          // slot, and a missing slots key counts as neither one nor two. Switching away from hours
          // leaves the slots stored.
          updated.put("slots", JSONArray("""[["09:00","18:00"]]"""))
        }
        change(updated)
      }
    },
  )
  if (day.optString("type") == "hours") {
    // A missing slots array is only displayed as the default slot, and is written into the day
    // once one of its controls is used.
    val slots = day.optJSONArray("slots") ?: JSONArray("""[["09:00","18:00"]]""")
    for (index in 0 until slots.length()) {
      val slot = slots.getJSONArray(index)
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) {
          ShopTime(
            t("from"),
            slot.optString(0),
            enabled,
            remember(slots, index, change, day) {
              { value: String ->
                val next = JSONArray(slots.toString())
                // The slots are copied first so the current day stays unchanged; index 0 of a slot
                // is its start and index 1 its end.
                next.getJSONArray(index).put(0, value)
                change(day.copyJson().put("slots", next))
              }
            },
          )
        }
        Box(Modifier.weight(1f)) {
          ShopTime(
            t("until"),
            slot.optString(1),
            enabled,
            remember(slots, index, change, day) {
              { value: String ->
                val next = JSONArray(slots.toString())
                next.getJSONArray(index).put(1, value)
                change(day.copyJson().put("slots", next))
              }
            },
          )
        }
      }
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        TextButton(
          {
            val next = JSONArray(slots.toString())
            // Sets only this slot's end to 24:00 and keeps its start.
            next.getJSONArray(index).put(1, "24:00")
            change(day.copyJson().put("slots", next))
          },
          enabled = enabled,
        ) {
          Text("24:00")
        }
        // Remove appears from the second slot onward and keeps only the first slot, so an hours
        // day keeps at least one slot this way.
        if (index > 0) {
          TextButton(
            {
              change(day.copyJson().put("slots", JSONArray().put(slots.getJSONArray(0))))
            },
            enabled = enabled,
          ) {
            Text(t("remove"))
          }
        }
      }
    }
    // While fewer than two slots exist, an evening slot of 19:00–21:00 can be added, so this
    // editor never creates a third slot.
    if (slots.length() < 2) {
      TextButton(
        {
          change(
            day.copyJson().put(
              "slots",
              JSONArray(slots.toString()).put(JSONArray("""["19:00","21:00"]""")),
            ),
          )
        },
        enabled = enabled,
      ) {
        Text(t("break_slot"))
      }
    }
  }
}

@Composable
fun ShopHoursFields(
  hours: JSONObject,
  language: String,
  zones: List<String>,
  enabled: Boolean,
  change: (JSONObject) -> Unit,
) {
  val t = remember(language) { { value: String -> ShopCopy.text(language, value) } }
  EditorChoice(
    t("hours_type"),
    hours.optString("mode", "unset"),
    listOf("unset", "weekly", "always", "appointment").map { value -> value to t(value) },
    enabled,
    remember(change, hours) { { value: String -> change(hours.copyJson().put("mode", value)) } },
  )
  // Europe/Tallinn is only shown when no timezone is stored; it is written once a zone is picked.
  EditorChoice(
    t("timezone"),
    hours.optString("timezone", "Europe/Tallinn"),
    zones.map { zone -> zone to zone },
    enabled,
    remember(change, hours) { { zone: String -> change(hours.copyJson().put("timezone", zone)) } },
  )
  if (hours.optString("mode") == "weekly") {
    val week = hours.optJSONArray("week") ?: JSONArray()
    // Always draws seven panels, with index 0 as Monday because DayOfWeek numbers Monday as 1; a
    // missing or non-object entry shows as a closed day.
    for (index in 0 until 7) {
      val day = week.optJSONObject(index) ?: JSONObject("""{"type":"closed","slots":[]}""")
      ShopPanel {
        Text(
          java.time.DayOfWeek.of(index + 1)
            .getDisplayName(java.time.format.TextStyle.FULL, Locale.forLanguageTag(language)),
          style = MaterialTheme.typography.titleSmall,
        )
        ShopDay(
          day,
          t,
          enabled,
          remember(week, index, change, hours) {
            { value: JSONObject ->
              val next = JSONArray(week.toString())
              // Putting past the end pads with nulls, so editing Sunday, index 6, on an empty week
              // stores six nulls before it.
              next.put(index, value)
              change(hours.copyJson().put("week", next))
            }
          },
        )
        if (index == 0) {
          TextButton(
            {
              // Only Monday's panel offers this; each of Tuesday to Friday gets its own copy, and
              // Saturday and Sunday are left as they were.
              val next = JSONArray(week.toString())
              // Copy the first day onto the next four days.
              for (target in 1..4) next.put(target, day.copyJson())
              change(hours.copyJson().put("week", next))
            },
            enabled = enabled,
          ) {
            Text(t("copy_weekdays"))
          }
        }
      }
    }
  }
  Text(t("exceptions"), style = MaterialTheme.typography.titleMedium)
  val exceptions = hours.optJSONArray("exceptions") ?: JSONArray()
  for (index in 0 until exceptions.length()) {
    val exception = exceptions.getJSONObject(index)
    // Writes one exception back at its index in fresh copies of the list and of hours; every
    // control in the panel below goes through it.
    fun set(value: JSONObject) =
      change(hours.copyJson().put("exceptions", JSONArray(exceptions.toString()).put(index, value)))
    ShopPanel {
      ShopDate(t("from"), exception.optString("from"), enabled, remember(exceptions, index, change, hours, exception) { { value: String -> set(exception.copyJson().put("from", value)) } })
      ShopDate(t("until"), exception.optString("to"), enabled, remember(exceptions, index, change, hours, exception) { { value: String -> set(exception.copyJson().put("to", value)) } })
      EditorChoice(
        t("exceptions"),
        exception.optString("reason"),
        listOf("holiday", "vacation", "special").map { value -> value to t(value) },
        enabled,
        remember(exceptions, index, change, hours, exception) { { value: String -> set(exception.copyJson().put("reason", value)) } },
      )
      // An exception without a day object starts from an empty one, which the type choice shows as
      // closed.
      ShopDay(exception.optJSONObject("day") ?: JSONObject(), t, enabled, remember(exceptions, index, change, hours, exception) { { value: JSONObject -> set(exception.copyJson().put("day", value)) } })
      TextButton(
        {
          // Removal shifts later exceptions down one index.
          change(
            hours.copyJson().put(
              "exceptions",
              JSONArray(exceptions.toString()).apply { remove(index) },
            ),
          )
        },
        enabled = enabled,
      ) {
        Text(t("remove"))
      }
    }
  }
  // The add button disappears at 32 exceptions; a new exception covers only today, has the reason
  // holiday and keeps the shop closed.
  if (exceptions.length() < 32) {
    OutlinedButton(
      remember(change, hours, exceptions) {
        {
          // The date is read when the button is pressed, not when the button was composed.
          val today = LocalDate.now().toString()
          change(
            hours.copyJson().put(
              "exceptions",
              JSONArray(exceptions.toString()).put(
                JSONObject()
                  .put("from", today)
                  .put("to", today)
                  .put("reason", "holiday")
                  .put("day", JSONObject("""{"type":"closed","slots":[]}""")),
              ),
            ),
          )
        }
      },
      enabled = enabled,
    ) {
      Text(t("add"))
    }
  }
}

/**
 * Shows the same tree as text: the translated mode, the raw timezone, one line per stored week
 * entry in weekly mode, then each exception.
 */
@Composable
fun ShopHoursRead(hours: JSONObject, language: String) {
  val t = remember(language) { { value: String -> ShopCopy.text(language, value) } }
  Text(t(hours.optString("mode", "unset")))
  Text(hours.optString("timezone"), style = MaterialTheme.typography.bodySmall)
  if (hours.optString("mode") == "weekly") {
    // Null entries that pad the week stay in place and read as closed days.
    val week = hours.optJSONArray("week") ?: JSONArray()
    // The lines follow the stored array's length, not seven, so a week whose only edit was
    // Wednesday, index 2, shows Monday to Wednesday.
    List(week.length()) { week.optJSONObject(it) ?: JSONObject() }.forEachIndexed { index, day ->
      Text(
        "${java.time.DayOfWeek.of(index + 1).getDisplayName(
          java.time.format.TextStyle.FULL,
          Locale.forLanguageTag(language),
        )} · ${shopDayText(day, t)}",
      )
    }
  }
  hours.objects("exceptions").forEach { exception ->
    Text(
      "${exception.optString("from")} – ${exception.optString("to")} · " +
        "${t(exception.optString("reason"))}\n${shopDayText(exception.optJSONObject("day") ?: JSONObject(), t)}",
    )
  }
}

/**
 * For an hours day, joins its slots as start–end pairs, so [["09:00","12:00"],["13:00","18:00"]]
 * becomes "09:00–12:00 · 13:00–18:00" and an empty slots array gives an empty string. Any other
 * type is translated, with closed when absent.
 */
private fun shopDayText(day: JSONObject, t: (String) -> String): String =
  if (day.optString("type") == "hours") {
    val slots = day.optJSONArray("slots") ?: JSONArray()
    List(slots.length()) { index -> slots.getJSONArray(index).let { "${it.optString(0)}–${it.optString(1)}" } }
      .joinToString(" · ")
  } else {
    t(day.optString("type", "closed"))
  }
