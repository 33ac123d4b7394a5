package ee.renteren.nativeapp

import java.net.URI

/**
 * A malformed string also yields empty.
 */
internal fun safeProfileUrl(value: String): String = runCatching {
    val uri = URI(value)
    // Only plain https links to the site's own hosts are kept; anything else becomes empty.
    if (uri.scheme != "https" || uri.host !in setOf("market.example", "www.market.example") || uri.userInfo != null ||
        uri.port !in listOf(-1, 443)) return@runCatching ""
    value
}.getOrDefault("")

internal fun profileGroups(entries: List<ProfileEntry>): List<Pair<String, List<ProfileEntry>>> {
    // The wallet entry is always dropped, even when navigation supports it.
    val supported = entries.filterNot { it.id == "wallet" || !NativeNavigation.supports(it) }
    return listOf("data", "activity", "communication", "following", "business", "settings")
        .map { group -> group to supported.filter { it.groupOf() == group } }
        .filter { it.second.isNotEmpty() }
}

/**
 * Order matters: a "business" group beats any id match, and "settings" only catches ids not listed
 * above.
 */
private fun ProfileEntry.groupOf(): String = when {
    group == "business" -> "business"
    id in setOf("personal", "contacts", "preferences", "verification") -> "data"
    id in setOf("messages", "reviews") -> "communication"
    id in setOf("favorites", "subscriptions", "searches", "channels", "recommendations") -> "following"
    group == "settings" -> "settings"
    else -> "activity"
}
