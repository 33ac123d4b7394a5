/*
 * Binds AccountViewModel's listingRequest as a suspend JSONObject-to-JSONObject extension value.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

private val listingRequestRef: suspend AccountViewModel.(JSONObject) -> JSONObject = AccountViewModel::listingRequest
