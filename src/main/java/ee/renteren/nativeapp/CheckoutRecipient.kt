/*
 * Holds checkout contact fields, serialises them to and from JSON, and checks them with valid().
 */
package ee.renteren.nativeapp

import org.json.JSONObject

data class CheckoutRecipient(val name: String = "", val surname: String = "", val phone: String = "", val email: String = "") {
    fun json() = JSONObject().put("name", name).put("surname", surname).put("phone", phone).put("email", email)
    /**
     * The phone check first strips spaces, parentheses and hyphens, then requires "+", a nonzero
     * digit and 6 to 14 more digits. For example, "+372 (5) 123-4567" becomes "+37251234567" and
     * passes.
     */
    fun valid() = name.isNotBlank() && surname.isNotBlank() && phone.replace(Regex("[ ()-]"), "").matches(Regex("^\\+[1-9][0-9]{6,14}$")) && email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
    /**
     * A null object falls back to empty strings for every field.
     */
    companion object { fun parse(j: JSONObject?) = CheckoutRecipient(j?.optString("name").orEmpty(), j?.optString("surname").orEmpty(), j?.optString("phone").orEmpty(), j?.optString("email").orEmpty()) }
}
