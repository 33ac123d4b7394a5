/*
 * Holds a saved photo's data and builds it from a JSON object, where only "id" is required, the
 * other keys fall back to empty or false, and each rectangle keeps only its first four numbers as
 * floats.
 */
package ee.renteren.nativeapp

import org.json.JSONException
import org.json.JSONObject

/** A saved image. */
data class EditorPhoto(
    val id: String,
    val url: String = "",
    val review: Boolean = false,
    val rects: List<List<Float>> = emptyList(),
    val warning: Boolean = false,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(j: JSONObject): EditorPhoto {
            val id = j.getString("id")
            val url = j.optString("url")
            val review = j.optBoolean("review")
            // A missing or non-array "rects" gives an empty list, while a row that is not an array
            // or has fewer than four numbers throws JSONException.
            val rects = j.optJSONArray("rects")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val q = arr.getJSONArray(i)
                    (0 until 4).map { k -> q.getDouble(k).toFloat() }
                }
            } ?: emptyList()
            val warning = j.optBoolean("warning")
            return EditorPhoto(id, url, review, rects, warning)
        }
    }
}
