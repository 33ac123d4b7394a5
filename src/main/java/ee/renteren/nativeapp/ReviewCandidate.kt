package ee.renteren.nativeapp

import org.json.JSONException
import org.json.JSONObject

/** A listing, peer and order that can be reviewed, with a display title, peer name and image. */
data class ReviewCandidate(
    val listingId: Int, val peerId: Int, val order: String, val title: String,
    val peer: String, val image: String
) { val key get() = "$listingId:$peerId:$order"; companion object { @Throws(JSONException::class) fun parse(j: JSONObject) = ReviewCandidate(j.getInt("listing_id"), j.getInt("peer_id"),
j.optString("order_id"), j.getString("title"), j.getString("peer"), safeProfileUrl(j.optString("image"))) } }
