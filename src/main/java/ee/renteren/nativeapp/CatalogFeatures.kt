/*
 * Small JSON and date helpers used when parsing catalog responses.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

fun JSONObject.objects(key: String) = optJSONArray(key)?.let { array ->
    buildList {
        for (index in 0 until array.length())
            // Elements that are not objects are skipped, and a missing array yields an empty list.
            array.optJSONObject(index)?.let(::add)
    }
} ?: emptyList()

/**
 * Formats an ISO date in the medium style for the language; any parse or format failure returns
 * the input unchanged.
 */
fun catalogDate(value: String, language: String): String = runCatching {
    java.time.LocalDate.parse(value).format(java.time.format.DateTimeFormatter.ofLocalizedDate(
        java.time.format.FormatStyle.MEDIUM).withLocale(java.util.Locale.forLanguageTag(language)))
}.getOrDefault(value)
