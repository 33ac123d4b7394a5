/*
 * Converts a JSON response into one profile page: its form fields, its rows with their per-row
 * actions, paging state and filter options. The section, fields and rows keys are required, and
 * every other key falls back to an opt* default. Links pass through safeProfileUrl before they are
 * stored.
 */
package ee.renteren.nativeapp

import org.json.JSONException
import org.json.JSONObject

data class ProfilePage(
	val section: String,
	val title: String,
	val id: Int,
	val revision: String,
	val fields: List<ProfileField>,
	val rows: List<ProfileRow>,
	val page: Int,
	val hasMore: Boolean,
	val hint: String,
	val webUrl: String,
	val parent: String = "",
	val filters: List<ProfileOption> = emptyList(),
) {
	companion object {
		@Throws(JSONException::class)
		fun parse(json: JSONObject): ProfilePage {
			// getJSONArray throws JSONException when fields or rows is absent, so a page lacking
			// either is rejected before anything is built.
			val fields = json.getJSONArray("fields")
			val rows = json.getJSONArray("rows")
			// page defaults to 1 when the response omits it.
			return ProfilePage(
				section = json.getString("section"),
				title = json.optString("title"),
				id = json.optInt("id"),
				revision = json.optString("revision"),
				fields = (0 until fields.length()).map { i ->
					val field = fields.getJSONObject(i)
					// A switch field keeps its state in the boolean argument, so its text value is
					// blanked. max defaults to 120 and is clamped to 1..2000, so 5000 becomes 2000
					// and 0 becomes 1.
					ProfileField(
						field.getString("key"),
						field.getString("label"),
						field.getString("type"),
						if (field.optString("type") == "switch") "" else field.optString("value"),
						field.optBoolean("value"),
						field.optInt("max", 120).coerceIn(1, 2000),
						field.objects("options").map { o ->
							ProfileOption(
								o.getString("value"),
								o.getString("label"),
							)
						},
					)
				},
				rows = (0 until rows.length()).map { i ->
					val row = rows.getJSONObject(i)
					// status and rating become null when their key is absent, unlike listing_id,
					// which optInt turns into 0. Each action's input object is kept as serialized
					// JSON text, or {} when missing.
					ProfileRow(
						row.getInt("id"),
						row.getString("title"),
						row.optString("detail"),
						safeProfileUrl(row.optString("image")),
						row.optString("action"),
						row.optString("action_label"),
						row.optString("section"),
						safeProfileUrl(row.optString("url")),
						row.optInt("listing_id"),
						if (row.has("status")) row.getInt("status") else null, if (row.has("rating")) row.getInt("rating") else null,
						row.optString("date"),
						row.optString("status_label"),
						row.objects("actions").map { o ->
							ProfileAction(
								o.getString("operation"),
								o.getString("label"),
								o.optJSONObject("input")?.toString() ?: "{}",
							)
						},
						safeProfileUrl(row.optString("copy")),
					)
				},
				page = json.optInt("page", 1),
				hasMore = json.optBoolean("has_more"),
				hint = json.optString("hint"),
				webUrl = safeProfileUrl(json.optString("web_url")),
				parent = json.optString("parent"),
				filters = json.objects("filters").map { ProfileOption(it.getString("value"), it.getString("label")) },
			)
		}
	}
}
