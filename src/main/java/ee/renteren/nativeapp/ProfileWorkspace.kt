/*
 * Builds a ProfileWorkspace from profile JSON and arranges its entries for display. parse filters
 * every link through safeProfileUrl, and profileGroups then drops wallet and unsupported entries
 * and buckets the rest by groupOf into a fixed group order.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.Listing
import java.net.URI
import org.json.JSONObject

data class ProfileWorkspace(
    val entries: List<ProfileEntry>,
    val groups: Map<String, String>,
    val publicUrl: String,
    val balance: String?,
    val recentAds: List<Listing> = emptyList(),
) {
    companion object {
        /**
         * A missing entries array, groups object, or id, title, group or mode throws
         * JSONException, while an absent url becomes empty.
         */
        fun parse(json: JSONObject): ProfileWorkspace {
            val entriesJson = json.getJSONArray("entries")
            val groupsJson = json.getJSONObject("groups")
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

/**
 * Unparsable input throws inside runCatching and also yields empty, and a link such as port 8443
 * on market.example is rejected.
 */
internal fun safeProfileUrl(value: String): String = runCatching {
    val uri = URI(value)
    // Only plain https links to the site's own hosts are kept; anything else becomes empty.
    if (uri.scheme != "https" || uri.host !in setOf("market.example", "www.market.example") || uri.userInfo != null ||
        uri.port !in listOf(-1, 443)) return@runCatching ""
    value
}.getOrDefault("")

/**
 * Groups without entries are dropped, so at most six pairs come back.
 */
internal fun profileGroups(entries: List<ProfileEntry>): List<Pair<String, List<ProfileEntry>>> {
    val supported = entries.filterNot { it.id == "wallet" || !NativeNavigation.supports(it) }
    return listOf("data", "activity", "communication", "following", "business", "settings")
        .map { group -> group to supported.filter { it.groupOf() == group } }
        .filter { it.second.isNotEmpty() }
}

/**
 * The first match wins: group business beats any id, and the data ids beat group settings.
 */
private fun ProfileEntry.groupOf(): String = when {
    group == "business" -> "business"
    id in setOf("personal", "contacts", "preferences", "verification") -> "data"
    id in setOf("messages", "reviews") -> "communication"
    id in setOf("favorites", "subscriptions", "searches", "channels", "recommendations") -> "following"
    group == "settings" -> "settings"
    else -> "activity"
}
