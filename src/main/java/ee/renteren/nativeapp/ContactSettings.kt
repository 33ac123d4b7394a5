/*
 * Turns a JSON object with snake_case keys into an immutable contact settings value, with the
 * nested location parsed by ProfileLocation.
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class ContactSettings(
    val email: String,
    val phone: String,
    val canChange: Boolean,
    val smsAvailable: Boolean,
    val revision: String,
    val location: ProfileLocation?,
) {
    companion object {
        /**
         * A missing required key throws JSONException. A location that is absent or not an object
         * becomes null.
         */
        fun parse(j: JSONObject) = ContactSettings(
            email = j.getString("email"),
            phone = j.getString("phone"),
            canChange = j.getBoolean("can_change"),
            smsAvailable = j.getBoolean("sms_available"),
            revision = j.getString("revision"),
            location = j.optJSONObject("location")?.let { ProfileLocation.parse(it) },
        )
    }
}
