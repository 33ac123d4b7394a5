/*
 * Builds catalog request URLs and turns the server's JSON responses into catalog models. Request
 * builders put the language first and drop empty parameters, then percent-encode every key and
 * value. Enveloped responses pass through a size check, parsing, the status envelope and then
 * field readers. Every reader runs inside decode, so any malformed or oversized response surfaces
 * only as a CatalogFailure. Optional fields fall back to empty, zero or false through lenient
 * readers, while required fields reject the whole response.
 */
package ee.renteren.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CatalogApi {
    /**
     * Unknown response fields are skipped instead of failing the parse.
     */
    private val json=Json{ignoreUnknownKeys=true}
    fun categoriesRequest(language:String)=request("categories",language)
    /**
     * Parameter order is kept by the linked map. Empty values such as a blank price range are
     * dropped later in request.
     */
    fun listingsRequest(language:String,query:SearchQuery,page:Int):CatalogRequest{require(page>0);return request("listings",language,linkedMapOf("q" to query.text,"category" to query.category.toString(),"country" to query.country.toString(),"city" to query.city.toString(),"sort" to query.sort,"price_from" to query.priceFrom,"price_to" to query.priceTo,"facets" to query.facets,"page" to page.toString()))}
    fun detailRequest(language:String,id:Int):CatalogRequest{require(id>0);return request("listings/$id",language)}
    fun readCategories(body:String,status:Int)=decode{array(envelope(body,status),"categories").map{val row=it.jsonObject;Category(requiredInt(row,"id"),requiredInt(row,"parent_id"),requiredText(row,"name"),safeSiteUrl(row.text("image_url")))}}
    /**
     * A missing or null total gives null. A negative total fails the require, which decode reports
     * as invalid_response.
     */
    fun readListings(body:String,status:Int)=decode{val data=envelope(body,status);val total=data["total"]?.takeIf{it !is JsonNull}?.jsonPrimitive?.int?.also{require(it>=0)};CatalogPage(array(data,"items").map{listing(it.jsonObject)},requiredBoolean(data,"has_more"),total,data.text("correction"))}
    fun readDetail(body:String,status:Int)=decode{listing(envelope(body,status).getValue("item").jsonObject)}
    fun parseListing(body:String)=decode{listing(parseObject(body))}
    fun parseSeller(body:String)=decode{seller(parseObject(body))}
    /**
     * Any status outside 200..299, or a status flag that is false or missing, throws. For example,
     * HTTP 200 with {"status":false} and no error code gives CatalogFailure(200,
     * "request_failed").
     */
    private fun envelope(body:String,status:Int):JsonObject{val root=parseObject(body);if(status !in 200..299||!root.boolean("status")){val error=root["error"] as? JsonObject;val code=error?.text("code")?.takeIf{it.isNotBlank()}?:"request_failed";throw CatalogFailure(status,code)};return root.getValue("data").jsonObject}
    // Rejects oversized bodies before parsing, by character count and by UTF-8 size
    private fun parseObject(body:String):JsonObject{if(body.length>MAX_RESPONSE_BYTES||body.encodeToByteArray().size>MAX_RESPONSE_BYTES)throw CatalogFailure(0,"response_too_large");return json.parseToJsonElement(body).jsonObject}
    /**
     * CatalogFailure passes through unchanged. Any other exception becomes CatalogFailure(0,
     * "invalid_response"), such as a missing key, a wrong type or a failed require.
     */
    private inline fun <T> decode(block:()->T):T=try{block()}catch(failure:CatalogFailure){throw failure}catch(_:Exception){throw CatalogFailure(0,"invalid_response")}
    /**
     * Images keep only string entries that pass isHttpsImage. A blank contact_method becomes
     * "all", and seller is read only when it is a JSON object.
     */
    private fun listing(row:JsonObject)=Listing(requiredInt(row,"id"),requiredText(row,"title"),requiredText(row,"price"),row.text("city"),row.objectsOrValues("images").mapNotNull{(it as? JsonPrimitive)?.contentOrNull?.takeIf{isHttpsImage(it)}},requiredText(row,"url"),requiredInt(row,"category_id"),row.text("description"),row.text("category_name"),row.int("seller_id"),row.boolean("can_add_to_cart"),(row["seller"] as? JsonObject)?.let{seller(it)},row.objectsOrValues("properties").mapNotNull{it as? JsonObject}.map{ListingProperty(it.text("name"),it.text("value"))},row.boolean("completed"),row.int("shop_id"),row.int("city_id"),row.boolean("is_new"),row.text("address"),row.text("published_at"),row.boolean("can_call"),row.text("contact_method").ifBlank{"all"},row.boolean("booking"),row.objectsOrValues("terms").mapNotNull{it as? JsonObject}.map{ListingProperty(it.text("name"),it.text("value"))},row.text("old_price"),row.boolean("delivery"))
    /**
     * A non-numeric, NaN or infinite rating becomes 0.0, and others are clamped, so 7.2 becomes
     * 5.0. Negative reviews become 0.
     */
    private fun seller(row:JsonObject)=PublicSeller(requiredInt(row,"id"),row.text("name"),safeSiteUrl(row.text("avatar")),(row["rating"] as? JsonPrimitive)?.doubleOrNull?.takeIf{it.isFinite()}?.coerceIn(0.0,5.0)?:0.0,row.int("reviews").coerceAtLeast(0),row.boolean("verified"),row.text("since"),row.text("city"),row.int("active"),row.int("sold"))
    /**
     * An unsupported language falls back to "et", so "de" yields "?lang=et" ahead of the other
     * parameters.
     */
    private fun request(path:String,language:String,params:Map<String,String> =emptyMap())=CatalogRequest("$apiBase$path?"+((listOf("lang" to (language.takeIf{it in LANGUAGES}?:"et"))+params.filterValues{it.isNotEmpty()}.toList()).joinToString("&"){(k,v)->"${encode(k)}=${encode(v)}"}))
    /**
     * The limit is 3,145,728, checked against both string length and UTF-8 byte count.
     */
    companion object{const val MAX_RESPONSE_BYTES=3*1024*1024;private val LANGUAGES=setOf("et","ru","en","fi","lv","lt")
        // Keeps only plain https URLs (no query or fragment) on the site's own hosts
        private fun safeSiteUrl(value:String):String?=if(isHttpsImage(value)&&'?' !in value&&'#' !in value&&value.substringAfter("https://").substringBefore('/') in setOf("marketplace.example","www.marketplace.example"))value else null
        private fun isHttpsImage(value:String):Boolean{if(!value.startsWith("https://")||value.any{it.isWhitespace()||it.code<32||it=='\\'})return false;val authority=value.removePrefix("https://").substringBefore('/').substringBefore('?').substringBefore('#');return authority.isNotEmpty()&&!authority.contains('@')}
        // Percent-encodes every UTF-8 byte outside the unreserved set A-Z a-z 0-9 - . _ ~
        private fun encode(value:String):String{val out=StringBuilder();value.encodeToByteArray().forEach{val c=it.toInt() and 255;if(c in 'A'.code..'Z'.code||c in 'a'.code..'z'.code||c in '0'.code..'9'.code||c in"-._~".map(Char::code))out.append(c.toChar())else out.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 15])};return out.toString()}}
}

/**
 * A missing key, a non-primitive value or JSON null all give "".
 */
private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/**
 * An absent, null or non-integer value gives 0.
 */
private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

/**
 * An absent, null or non-boolean value gives false.
 */
private fun JsonObject.boolean(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

/**
 * This throws on a missing key or a non-integer value, which decode turns into invalid_response.
 */
private fun requiredInt(row: JsonObject, key: String) =
    row.getValue(key).jsonPrimitive.int

/**
 * checkNotNull rejects JSON null, so a present but null required field still fails.
 */
private fun requiredText(row: JsonObject, key: String) =
    checkNotNull(row.getValue(key).jsonPrimitive.contentOrNull) { key }

/**
 * This throws on a missing key or a value that is not a boolean.
 */
private fun requiredBoolean(row: JsonObject, key: String) =
    row.getValue(key).jsonPrimitive.boolean

/**
 * A missing key or a non-array value throws.
 */
private fun array(row: JsonObject, key: String) = row.getValue(key).jsonArray

/**
 * A missing or non-array value yields an empty list instead of failing.
 */
private fun JsonObject.objectsOrValues(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
