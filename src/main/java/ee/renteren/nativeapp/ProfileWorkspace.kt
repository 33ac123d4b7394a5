package ee.renteren.nativeapp

import ee.renteren.shared.Listing
import org.json.JSONObject

data class ProfileWorkspace(
    val entries: List<ProfileEntry>,
    val groups: Map<String, String>,
    val publicUrl: String,
    val balance: String?,
    val recentAds: List<Listing> = emptyList(),
) {
    companion object {
        fun parse(json: JSONObject): ProfileWorkspace {
            val entriesJson = json.getJSONArray("entries")
            val groupsJson = json.getJSONObject("groups")
            // Missing id, title, group or mode throws JSONException; url alone may be absent.
            val entries = (0 until entriesJson.length()).map { index ->
                entriesJson.getJSONObject(index).let { item ->
                    ProfileEntry(
                        id = item.getString("id"),
                        title = item.getString("title"),
                        group = item.getString("group"),
                        mode = item.getString("mode"),
                        url = safeProfileUrl(item.optString("url")),
                    )
                }
            }
            // Keeps the order in which the JSONObject iterates its keys.
            val groups = buildMap {
                groupsJson.keys().asSequence().forEach { key -> put(key, groupsJson.getString(key)) }
            }
            return ProfileWorkspace(
                entries = entries,
                groups = groups,
                publicUrl = safeProfileUrl(json.optString("public_url")),
                balance = json.takeIf { !it.isNull("balance") }?.optString("balance"),
                recentAds = json.objects("recent_ads").map { CatalogRepository.parseListing(it) },
            )
        }
    }
}
