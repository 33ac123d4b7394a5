package ee.renteren.nativeapp

import org.json.JSONObject

/**
 * Suspending forwarder: p1 (null for a read) and p2 reach shopRequest as given.
 */
internal class ShopRequestRef(private val account: AccountViewModel) : suspend (JSONObject?, Map<String, String>) -> JSONObject {
    override suspend fun invoke(p1: JSONObject?, p2: Map<String, String>): JSONObject {
        return account.shopRequest(p1, p2)
    }
}
