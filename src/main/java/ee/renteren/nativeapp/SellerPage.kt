/*
 * Builds a seller page from a JSON payload, delegating the seller and listings to shared parsers
 * and reading reviews and categories inline; a missing required key makes the JSON library throw.
 */
package ee.renteren.nativeapp

import ee.renteren.shared.CatalogApi
import ee.renteren.shared.Listing
import ee.renteren.shared.PublicSeller
import org.json.JSONObject

/**
 * Parsed seller page: the seller, their listings, public reviews and
 * category counts.
 */
data class SellerPage(
    val seller: PublicSeller,
    val items: List<Listing>,
    val reviews: List<PublicReview>,
    val categories: List<SellerCategory>,
    val hasMore: Boolean,
    val total: Int
) {
    companion object {
        /** Decodes the seller page payload. */
        fun parse(j: JSONObject): SellerPage {
            // The seller object is turned back into text because parseSeller takes a string.
            val seller = CatalogApi().parseSeller(j.getJSONObject("seller").toString())
            val items = j.objects("items").map(CatalogRepository::parseListing)
            val reviews = j.objects("reviews").map {
                // Only id is required, and an absent name, text or date becomes an empty string
                // and an absent rating 0.
                PublicReview(it.getInt("id"), it.optString("name"), it.optInt("rating"), it.optString("text"), it.optString("date"))
            }
            val categories = j.objects("categories").map {
                SellerCategory(it.getInt("id"), it.getString("name"), it.optInt("count"))
            }
            // An absent has_more reads as false and an absent total as 0.
            return SellerPage(seller, items, reviews, categories, j.optBoolean("has_more"), j.optInt("total"))
        }
    }
}
