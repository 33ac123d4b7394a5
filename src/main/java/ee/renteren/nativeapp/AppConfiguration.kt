/*
 * Builds an AppConfiguration from a JSON document, using defaults where a section or field is
 * absent and dropping values that fail validation. parse reads the brand, display, auth, banner
 * and country sections independently. Every URL goes through safeSiteUrl, so a rejected link
 * becomes null instead of failing the whole parse.
 */
package ee.renteren.nativeapp

import java.net.URI
import org.json.JSONObject

data class AppConfiguration(
    val name: String = "Shopfront",
    val logoUrl: String? = null,
    val navigationLabels: Boolean = true,
    val showCity: Boolean = true,
    val showCategories: Boolean = true,
    val websiteProviders: Set<String> = emptySet(),
    val banner: AppBanner? = null,
    val countries: List<Country> = emptyList()
) {
    companion object {
        fun parse(json: JSONObject): AppConfiguration {
            // The schema version must be exactly 1. A missing field reads as 0 and is rejected
            // too.
            if (json.optInt("schema_version") != 1) throw IllegalArgumentException("unsupported_configuration")
            val brand = json.optJSONObject("brand") ?: JSONObject()
            val display = json.optJSONObject("display") ?: JSONObject()
            // Provider names other than google and apple are discarded, and duplicates collapse
            // into one set entry.
            val providers = json.optJSONObject("auth")?.optJSONArray("website_providers")
            val stored = json.optJSONObject("banner")
            // The banner is kept only when enabled is true and its image URL passes safeSiteUrl.
            // Its height defaults to 128 and is clamped, so 300 becomes 220 and 40 becomes 80.
            val bannerUrl = safeSiteUrl(stored?.optString("image_url").orEmpty())
            // A country row needs a positive id and a non-blank name, cut to 100 characters. When
            // ids repeat, the first row wins.
            val countryRows = json.optJSONArray("countries")
            // The brand name is cut to 60 characters, and a blank result falls back to the
            // default.
            return AppConfiguration(
                name = brand.optString("name", "Shopfront").take(60).ifBlank { "Shopfront" },
                logoUrl = safeSiteUrl(brand.optString("logo_url")),
                navigationLabels = display.optBoolean("navigation_labels", true),
                showCity = display.optBoolean("city", true),
                showCategories = display.optBoolean("main_categories", true),
                websiteProviders = providers?.let { array -> (0 until array.length()).map { array.optString(it) }.filter { it in setOf("google", "apple") }.toSet() } ?: emptySet(),
                banner = if (stored?.optBoolean("enabled") == true && bannerUrl != null) AppBanner(bannerUrl, safeSiteUrl(stored.optString("target_url")), stored.optInt("height", 128).coerceIn(80, 220)) else null,
                countries = countryRows?.let { rows -> (0 until rows.length()).mapNotNull { i -> rows.optJSONObject(i)?.let { row -> row.optInt("id").takeIf { it > 0 }?.let { id -> row.optString("name").take(100).takeIf(String::isNotBlank)?.let { name -> Country(id, name) } } } }.distinctBy(Country::id) } ?: emptyList()
            )
        }

        // Accepts only plain https URLs on the site's own hosts; anything else yields null.
        fun safeSiteUrl(value: String): String? = runCatching {
            // URI throws on malformed input, and runCatching turns that into null.
            val uri = URI(value)
            if (uri.scheme == "https" && uri.host in setOf("marketplace.example", "www.marketplace.example") && uri.userInfo == null && uri.port == -1 && uri.query == null && uri.fragment == null) value else null
        }.getOrNull()
    }
}
