/*
 * Decides which profile entries are supported, maps marketplace banner links to tab and section
 * destinations, and builds plain-text share messages for listings.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.Listing
import java.net.URI

object NativeNavigation {
    data class Destination(val tab: String, val section: String = "")
    val tabs = setOf("catalog", "favorites", "ads", "messages", "profile")
    val protectedTabs = setOf("ads", "messages", "profile")
    val sections = setOf("personal","preferences","ads","orders","reviews","subscriptions","searches","portfolio","portfolio_edit","calendars","calendar_edit","leads","cash_purchases","referral","autorenewal","renewal_edit","channels","channel","recommendations","wallet","shops","notifications","security","blocked")
    /**
     * Only the listed mode and id pairs pass; for example mode native with id wallet is supported,
     * but native with channel is not.
     */
    fun supports(entry: ProfileEntry): Boolean = when (entry.mode) {
        "favorites" -> entry.id == "favorites"
        "business" -> entry.id in setOf("shops", "team", "promotions", "automation", "tariffs", "statistics")
        "native" -> entry.id in sections && entry.id != "channel"
        "contacts" -> entry.id == "contacts"
        "messages" -> entry.id == "messages"
        "devices" -> entry.id == "devices"
        else -> false
    }
    // Maps a banner link to an in-app destination; anything unexpected yields null.
    fun fromBanner(value: String?): Destination? = runCatching {
        // A null value returns null at once, and a URI syntax error is caught by runCatching,
        // which also gives null.
        val u = URI(value ?: return null)
        // Only https links to the two exact hosts are considered, and only when they have no
        // query, no fragment and no percent-escape in the path.
        if (u.scheme != "https" || u.rawAuthority !in setOf("marketplace.example", "www.marketplace.example") ||
            u.rawQuery != null || u.rawFragment != null || u.rawPath.contains('%')) return null
        val parts = u.rawPath.trim('/').split('/').filter(String::isNotEmpty).toMutableList()
        // A leading segment that is a UiCopy.languages key is dropped, so a language-prefixed path
        // maps the same as the bare one.
        if (parts.firstOrNull() in UiCopy.languages.keys) parts.removeAt(0)
        when (parts.joinToString("/")) {
            "profile/ads" -> Destination("ads") ; "profile/orders" -> Destination("profile", "orders")
            "profile/chat" -> Destination("messages") ; "profile/favorites" -> Destination("favorites")
            "profile/reviews" -> Destination("profile", "reviews") ; "profile/wallet" -> Destination("profile", "wallet")
            "profile/channels" -> Destination("profile", "channels") ; "profile/shops" -> Destination("profile", "shops")
            "profile/settings" -> Destination("profile", "personal") ; "profile", "auth" -> Destination("profile")
            "" -> Destination("catalog"); else -> null
        }
    }.getOrNull()
    /**
     * Blank parts, such as an empty city, are left out, and the rest are joined one per line.
     */
    fun shareText(item: Listing) = listOf(item.title, item.price, item.city, "Marketplace · №${item.id}", safeProfileUrl(item.url)).filter(String::isNotBlank).joinToString("\n")
}
