/*
 * Parses an option's required id and name from JSON; a missing key throws.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class FacetOption(
  val id: Int,
  val name: String,
) {
  companion object {
    fun parse(j: JSONObject) = FacetOption(j.getInt("id"), j.getString("name"))
  }
}
