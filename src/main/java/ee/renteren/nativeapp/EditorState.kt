package ee.renteren.nativeapp

import org.json.JSONObject

/** Editor form state. `values` and `schema` are kept as JSON text and read on demand
 *  (`value`, `number`, `fields`, `selected`). */
data class EditorState(
    val active: Boolean = false,
    val busy: Boolean = false,
    val id: String = "",
    val revision: Int = 0,
    val listingId: Int = 0,
    val values: String = "{}",
    val schema: String = "{}",
    val photos: List<EditorPhoto> = emptyList(),
    val step: Int = 0,
    val drafts: List<Pair<String, String>> = emptyList(),
    val dirty: Boolean = false,
    val error: String? = null,
    val validation: Map<String, String> = emptyMap(),
    val errorMessage: String? = null,
    val aiText: String? = null,
    val result: Int? = null,
    val resultStatus: Int = 0,
    val processing: Boolean = false,
) {
    /** A value as text; missing keys and the text "null" read as "". */
    fun value(key: String): String =
        JSONObject(values).optString(key).takeIf { it != "null" } ?: ""

    /**
     * Missing or non-numeric keys read as 0. Each call parses `values` again.
     */
    fun number(key: String): Int = JSONObject(values).optInt(key)

    /** The schema's property list, as typed rows. */
    fun fields(): List<EditorField> = JSONObject(schema).objects("fields").map { f ->
        EditorField(
            f.getInt("id"),
            f.getString("name"),
            f.getString("kind"),
            f.optBoolean("required"),
            f.optBoolean("multiple"),
            f.optInt("parent_id"),
        )
    }

    /** Selected options for a property, from `values.filter`. */
    fun selected(id: Int): List<String> {
        // No "filter" object means nothing is selected.
        val filter = JSONObject(values).optJSONObject("filter") ?: return emptyList()
        // Options are keyed by the property id as text, so id 7 reads filter["7"].
        val arr = filter.optJSONArray(id.toString()) ?: return emptyList()
        // Elements are stringified, so the number 3 becomes "3" and a JSON null becomes "null".
        return (0 until arr.length()).map { arr.get(it).toString() }
    }
}
