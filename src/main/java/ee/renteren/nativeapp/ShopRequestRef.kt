package ee.renteren.nativeapp

import org.json.JSONObject

/**
 * Suspending forwarder; a null query map reaches shopRequest as an empty map.
 */
private class ShopRequestRef(private val account: AccountViewModel) : suspend (JSONObject, Map<String, String>?) -> JSONObject {
    override suspend fun invoke(input: JSONObject, query: Map<String, String>?): JSONObject {
        return account.shopRequest(input, query.orEmpty())
    }
}
