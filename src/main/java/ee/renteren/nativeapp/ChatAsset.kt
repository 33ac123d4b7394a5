/*
 * Chat attachment metadata, read from a JSON object by parse.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class ChatAsset(
  val id: String,
  val name: String,
  val mime: String,
  val size: Long,
) {
  companion object {
    /**
     * Missing or mistyped fields throw JSONException; a malformed id throws
     * IllegalArgumentException.
     */
    fun parse(j: JSONObject): ChatAsset {
      val id = j.getString("id")
      // Asset ids are 32 lowercase hex characters
      require(id.matches(Regex("[a-f0-9]{32}")))
      return ChatAsset(
        id,
        j.getString("name"),
        j.getString("mime"),
        j.getLong("size"),
      )
    }
  }
}
