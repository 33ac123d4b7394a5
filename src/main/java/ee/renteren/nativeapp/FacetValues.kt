/*
 * Converts filter selections between a JSON string keyed by field id and a FacetValue map, and
 * canonical round-trips a string through both. encode writes ids in ascending order and skips
 * empty values. change clears dependent fields, and validRange checks numeric bounds.
 */
package ee.renteren.nativeapp

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object FacetValues {
  /**
   * Any exception, including over-long input, yields an empty map; only the first 60 keys are
   * read, and non-numeric or non-positive keys are dropped.
   */
  fun decode(raw: String): Map<Int, FacetValue> = runCatching {
    require(raw.length <= 8192)
    val obj = JSONObject(raw)
    obj.keys().asSequence().take(60).mapNotNull { key ->
      val id = key.toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
      val array = obj.optJSONArray(key)
      val value = if (array != null)
        // A lone string element becomes text capped at 120 chars; otherwise the first 20 elements
        // become distinct positive ids, e.g. ["3","x","3"] gives [3].
        if (array.length() == 1 && array.get(0) is String) FacetValue(text = array.getString(0).take(120))
        else FacetValue(ids = (0 until minOf(array.length(), 20)).mapNotNull { array.optString(it).toIntOrNull()?.takeIf { n -> n > 0 } }.distinct())
      else obj.optJSONObject(key)?.let { FacetValue(from = it.optString("from"), to = it.optString("to")) } ?: FacetValue()
      id to value
    }.toMap()
  }.getOrDefault(emptyMap())

  fun encode(values: Map<Int, FacetValue>): String {
    val obj = JSONObject()
    values.toSortedMap().forEach { (id, value) ->
      if (value.ids.isNotEmpty()) obj.put(id.toString(), JSONArray(value.ids.distinct().sorted()))
      else if (value.text.isNotBlank()) obj.put(id.toString(), JSONArray().put(value.text))
      else if (value.from.isNotBlank() || value.to.isNotBlank()) obj.put(id.toString(), JSONObject().put("from", value.from).put("to", value.to))
    }
    return obj.toString()
  }

  fun canonical(raw: String): String = encode(decode(raw))

  fun change(values: Map<Int, FacetValue>, fields: List<FacetField>, id: Int, value: FacetValue): Map<Int, FacetValue> {
    // Drops the changed field's value together with all fields that depend on it, directly or transitively.
    val remove = mutableSetOf(id)
    // Loops until a pass adds nothing, so if B's parent is A and C's is B, changing A removes B,
    // then C.
    do {
      val size = remove.size
      remove += fields.filter { it.parent in remove }.map { it.id }
    } while (size != remove.size)
    return values.filterKeys { it !in remove } + (id to value)
  }

  fun validRange(from: String, to: String): Boolean {
    // Accepts up to 12 integer digits and 2 decimals with dot or comma; empty bounds pass, and a
    // non-empty from must not exceed to.
    val pattern = Regex("""^-?\d{1,12}(?:[.,]\d{1,2})?${'$'}""")
    if (listOf(from, to).any { it.isNotEmpty() && !pattern.matches(it) }) return false
    if (from.isNotEmpty() && to.isNotEmpty() && BigDecimal(from.replace(',', '.')) > BigDecimal(to.replace(',', '.'))) return false
    return true
  }
}
