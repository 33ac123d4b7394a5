/*
 * Builds a facet field from a JSON object. The id, name and kind keys are required. A missing
 * parent_id becomes 0. Each bounds element is stringified, and bounds is empty when absent. Each
 * selected option is parsed with FacetOption.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class FacetField(
  val id: Int,
  val name: String,
  val kind: String,
  val parent: Int,
  val bounds: List<String>,
  val selected: List<FacetOption>,
) {
  companion object {
    fun parse(j: JSONObject): FacetField {
      return FacetField(
        id = j.getInt("id"),
        name = j.getString("name"),
        kind = j.getString("kind"),
        parent = j.optInt("parent_id"),
        bounds = j.optJSONArray("bounds")?.let { array -> (0 until array.length()).map { array.get(it).toString() } }
          ?: emptyList(),
        selected = j.objects("selected_options").map(FacetOption::parse),
      )
    }
  }
}
