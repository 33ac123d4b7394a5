/*
 * Builds an immutable policy record from JSON through parse, which reads four required string keys
 * and throws IllegalArgumentException for any version that fails the digest pattern.
 */
package ee.renteren.nativeapp

import org.json.JSONException
import org.json.JSONObject

data class AccountPolicy(val version: String, val terms: String, val privacy: String, val termsLanguage: String) {
    companion object {
        // The version must be a 64-character lowercase hex digest.
        @Throws(JSONException::class)
        fun parse(json: JSONObject) = AccountPolicy(json.getString("version").also { require(Regex("[a-f0-9]{64}").matches(it)) }, json.getString("terms"), json.getString("privacy"), json.getString("terms_language"))
    }
}
