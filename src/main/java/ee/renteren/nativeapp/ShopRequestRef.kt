package ee.renteren.nativeapp

import org.json.JSONObject

/**
 * Suspending forwarder; a null map p2 reaches shopRequest as an empty map.
 */
private class ShopRequestRef(private val account: AccountViewModel) : suspend (JSONObject, Map<String, String>?) -> JSONObject {
    override suspend fun invoke(p1: JSONObject, p2: Map<String, String>?): JSONObject {
        return account.shopRequest(p1, p2.orEmpty())
    }
}
