/*
 * Uploads a shop photo's bytes, with its id, kind, revision and key, through the model's
 * repository.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

internal suspend fun uploadShopPhoto(model: AccountViewModel, session: String, lang: String, id: Int, kind: String, revision: String, key: String, bytes: ByteArray): JSONObject =
    model.repository.shopPhoto(session, lang, id, kind, revision, key, bytes)
