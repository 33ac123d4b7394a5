/*
 * Wraps one order's JSON and reads each field again on every access, so a missing id, kind or
 * revision throws JSONException only when that property is read.
 */
package ee.renteren.nativeapp

import org.json.JSONException
import org.json.JSONObject

data class OrderDetail(val data: JSONObject) {
    val id: String get() = data.getString("id")
    val kind: String get() = data.getString("kind")
    @get:Throws(JSONException::class)
    val revision: String get() = data.getString("revision")
    /**
     * A missing or non-array actions entry gives an empty list rather than failing.
     */
    val actions: List<String> get() = data.optJSONArray("actions")?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()
    val history: List<JSONObject> get() = data.objects("history")
    val items: List<JSONObject> get() = data.objects("items")
}
