/*
 * Turns one JSON object into a location record, keyed by id and region id.
 */
package ee.renteren.nativeapp

import org.json.JSONException
import org.json.JSONObject

data class ProfileLocation(val id: Int, val regionId: Int, val name: String, val region: String) {
	companion object {
		@Throws(JSONException::class)
		fun parse(j: JSONObject): ProfileLocation {
			// A missing id, region_id or name throws JSONException; region is read with optString,
			// so its absence does not fail.
			return ProfileLocation(
				j.getInt("id"),
				j.getInt("region_id"),
				j.getString("name"),
				j.optString("region"),
			)
		}
	}
}
