package ee.renteren.shared

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lenient readers: a missing key, JSON null or non-primitive value yields "", 0 or false instead
 * of throwing.
 */
private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/**
 * Non-integer content such as "1.5" or "abc" also reads as 0.
 */
private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

private fun JsonObject.boolean(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

/**
 * Strict readers throw when the key is missing, the value is not a primitive, or it cannot be
 * parsed.
 */
private fun JsonObject.requiredInt(key: String) =
    getValue(key).jsonPrimitive.int

/**
 * JSON null fails here with the key as the message.
 */
private fun JsonObject.requiredText(key: String) =
    checkNotNull(getValue(key).jsonPrimitive.contentOrNull) { key }

private fun JsonObject.requiredBoolean(key: String) =
    getValue(key).jsonPrimitive.boolean

private fun JsonObject.array(key: String) = getValue(key).jsonArray

/**
 * Unlike array(), a missing or non-array value gives an empty list.
 */
private fun JsonObject.objectsOrValues(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
