// Stand-in for the app's backend server, which we don't have: an in-memory HTTP server on
// 127.0.0.1 (JDK HttpServer) that serves the app's `…/api/mobile/v1/` calls, seeded from
// stubs/seed.json. This file holds the server, routing, the JSON envelope and shared helpers.
package ee.renteren.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** A record of the in-memory state: the seed's JSON objects as mutable maps. */
typealias Rec = MutableMap<String, Any?>

/** A failed call: answered with [status] and `{"status":false,"error":{code,message}}`. */
class Fail(val status: Int, val code: String, message: String = code) : Exception(message)

/** A binary answer (image download) instead of the JSON envelope. */
class Bytes(val mime: String, val data: ByteArray)

/** One part of a multipart upload. */
class Part(val name: String, val filename: String, val type: String, val data: ByteArray) {
    val text get() = data.decodeToString()
}

/** One request as the handlers see it. */
class Call(
    val method: String, val params: List<String>, val query: Map<String, String>, val body: Rec,
    val parts: Map<String, Part>, val token: String?, val lang: String,
) {
    var user: Rec = mutableMapOf()
    val uid get() = user.i("id")
    fun q(key: String) = query[key].orEmpty()
    fun qi(key: String) = query[key]?.trim()?.toIntOrNull() ?: 0
    fun p(index: Int = 0) = params.getOrElse(index) { "" }
    /** A body value, falling back to the query (some calls send either). */
    fun s(key: String) = body[key]?.let { if (it is Number && it.toDouble() % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: q(key)
    fun i(key: String) = s(key).trim().toIntOrNull() ?: (body[key] as? Number)?.toInt() ?: 0
    fun b(key: String) = when (val v = body[key]) { is Boolean -> v; is Number -> v.toInt() != 0; is String -> v == "true" || v == "1"; else -> false }
    fun action() = s("action").ifEmpty { s("operation") }
}

private class Route(val method: String, val regex: Regex, val auth: Boolean, val handler: (Call) -> Any?)

class StandInBackend(seed: File = File("stubs/seed.json")) : AutoCloseable {
    internal val db: Rec = parseRec(seed.readText())
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private val codes = mutableMapOf<String, String>()
    internal val random = SecureRandom()
    internal var lastGoogleState: String? = null

    /** When true every call answers 500 server_error (tests of error + retry). */
    @Volatile var failing = false
    /** The Google account the stand-in's Google sign-in returns; an unknown email starts registration. */
    @Volatile var googleEmail: String = db.m("config").s("google_email")

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: 0}/api/mobile/v1/"

    init {
        catalogRoutes(); accountRoutes(); profileRoutes(); commerceRoutes(); sellerRoutes()
    }

    fun start(port: Int = 0): StandInBackend {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.executor = Executors.newSingleThreadExecutor { Thread(it, "stand-in-backend").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    /** The last 6-digit code "emailed" or "sent" to [address] (an email or a phone number). */
    fun lastCode(address: String): String? = synchronized(this) { codes[key(address)] }

    /** The app's redirect for the last Google attempt, as the browser would deliver it. */
    fun googleCallback(): String? = lastGoogleState?.let { "ee.renteren.nativeapp.dev://oauth/google?state=$it&code=${hex(32)}" }

    override fun close() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        server = null
    }

    internal fun sendCode(address: String): String {
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[key(address)] = code
        println("[stand-in] code for $address: $code")
        return code
    }

    private fun key(address: String) = if ('@' in address) address.trim().lowercase() else address.filter { it.isDigit() || it == '+' }

    internal fun get(pattern: String, auth: Boolean = false, handler: (Call) -> Any?) = route("GET", pattern, auth, handler)
    internal fun post(pattern: String, auth: Boolean = false, handler: (Call) -> Any?) = route("POST", pattern, auth, handler)
    private fun route(method: String, pattern: String, auth: Boolean, handler: (Call) -> Any?) {
        routes += Route(method, Regex(pattern.replace("{id}", "([^/]+)")), auth, handler)
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val answer: Any? = try {
            if (failing) throw Fail(500, "server_error", "The stand-in is set to fail")
            val path = exchange.requestURI.rawPath.substringAfter(PREFIX, "\u0000")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val raw = exchange.requestBody.readBytes()
            val body = if (raw.isNotEmpty() && "json" in type) {
                runCatching { parseRec(raw.decodeToString()) }.getOrElse { throw Fail(400, "invalid_request") }
            } else mutableMapOf()
            val parts = when {
                type.startsWith("multipart/form-data") -> multipart(raw, type.substringAfter("boundary=").trim('"'))
                type.startsWith("image/") || type.startsWith("application/octet-stream") -> mapOf("file" to Part("file", "upload", type, raw))
                else -> emptyMap()
            }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val candidates = routes.filter { it.regex.matches(path) }
            val match = candidates.firstOrNull { it.method == exchange.requestMethod } ?: throw Fail(if (candidates.isEmpty()) 404 else 405, "not_found")
            val lang = query["lang"]?.takeIf { it in LANGUAGES } ?: "et"
            val call = Call(exchange.requestMethod, match.regex.matchEntire(path)!!.groupValues.drop(1), query, body, parts, token, lang)
            synchronized(this) {
                if (match.auth) call.user = userFor(token) ?: throw Fail(401, "unauthenticated", "Sign in again")
                match.handler(call)
            }
        } catch (fail: Fail) {
            status = fail.status
            buildJsonObject { put("status", false); put("error", buildJsonObject { put("code", fail.code); put("message", fail.message) }) }
        } catch (error: Exception) {
            error.printStackTrace()
            status = 500
            buildJsonObject { put("status", false); put("error", buildJsonObject { put("code", "server_error"); put("message", error.toString()) }) }
        }
        val (mime, data) = when (answer) {
            is Bytes -> answer.mime to answer.data
            is JsonObject -> "application/json; charset=utf-8" to answer.toString().encodeToByteArray()
            else -> "application/json; charset=utf-8" to JsonObject(mapOf("status" to JsonPrimitive(true), "data" to toJson(answer ?: emptyMap<String, Any?>()))).toString().encodeToByteArray()
        }
        exchange.responseHeaders.add("Content-Type", mime)
        exchange.sendResponseHeaders(status, data.size.toLong())
        exchange.responseBody.write(data)
    }

    /** The signed-in user for a Bearer token, refreshing the session's last_seen. */
    internal fun userFor(token: String?): Rec? {
        val session = table("sessions").firstOrNull { token != null && it["token"] == token } ?: return null
        session["last_seen"] = now()
        return user(session.i("user"))
    }

    internal fun table(name: String): MutableList<Rec> = db.getOrPut(name) { mutableListOf<Rec>() }.let {
        @Suppress("UNCHECKED_CAST") (it as MutableList<Rec>)
    }
    internal fun find(name: String, id: Any?) = table(name).firstOrNull { it["id"].toString() == id.toString() }
    internal fun user(id: Int) = find("users", id)
    internal fun nextId(name: String) = (table(name).maxOfOrNull { it.i("id") } ?: 0) + 1
    internal fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val PREFIX = "/api/mobile/v1/"
        val LANGUAGES = setOf("et", "ru", "en", "fi", "lv", "lt")
    }
}

// ---- JSON <-> Kotlin values --------------------------------------------------------------

fun toKotlin(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonObject -> element.mapValuesTo(LinkedHashMap<String, Any?>()) { toKotlin(it.value) }
    is JsonArray -> element.mapTo(ArrayList()) { toKotlin(it) }
    is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
}

fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> JsonPrimitive(value.toString())
}

/** Parses a JSON object text into a mutable record. */
@Suppress("UNCHECKED_CAST")
fun parseRec(text: String): Rec = toKotlin(Json.parseToJsonElement(text)) as Rec

fun rec(vararg pairs: Pair<String, Any?>): Rec = linkedMapOf(*pairs)
fun Rec.i(key: String) = when (val v = this[key]) { is Number -> v.toInt(); is String -> v.toIntOrNull() ?: 0; else -> 0 }
fun Rec.l(key: String) = when (val v = this[key]) { is Number -> v.toLong(); is String -> v.toLongOrNull() ?: 0L; else -> 0L }
fun Rec.d(key: String) = (this[key] as? Number)?.toDouble() ?: 0.0
fun Rec.s(key: String) = this[key]?.toString().orEmpty()
fun Rec.b(key: String) = this[key] == true
/** The record under [key], created (or copied into a mutable one) when needed. */
@Suppress("UNCHECKED_CAST")
fun Rec.m(key: String): Rec = when (val v = this[key]) {
    is LinkedHashMap<*, *> -> v as Rec
    is Map<*, *> -> LinkedHashMap(v as Map<String, Any?>).also { this[key] = it }
    else -> linkedMapOf<String, Any?>().also { this[key] = it }
}
@Suppress("UNCHECKED_CAST")
fun Rec.opt(key: String): Rec? = this[key] as? Rec
/** The list under [key], created (or copied into a mutable one) when needed. */
@Suppress("UNCHECKED_CAST")
fun Rec.list(key: String): MutableList<Any?> = when (val v = this[key]) {
    is ArrayList<*> -> v as MutableList<Any?>
    is Iterable<*> -> v.toMutableList().also { this[key] = it }
    else -> ArrayList<Any?>().also { this[key] = it }
}
@Suppress("UNCHECKED_CAST")
fun Rec.recs(key: String): MutableList<Rec> = list(key) as MutableList<Rec>
fun Rec.ints(key: String) = list(key).mapNotNull { (it as? Number)?.toInt() ?: it?.toString()?.toIntOrNull() }
/** A deep copy, so answers never share mutable state with the store. */
@Suppress("UNCHECKED_CAST")
fun Rec.copyRec(): Rec = toKotlin(toJson(this)) as Rec

/** A text in the asked language: plain strings as they are, `{"et":…,"en":…}` maps per language, falling back to et. */
fun tr(value: Any?, lang: String): String = when (value) {
    is Map<*, *> -> (value[lang] ?: value["et"] ?: value.values.firstOrNull())?.toString().orEmpty()
    null -> ""
    else -> value.toString()
}

/** Cents as the app's display price, e.g. "1 250 €" or "12,50 €". */
fun money(cents: Long): String {
    val whole = "%,d".format(cents / 100).replace(',', ' ')
    return if (cents % 100 == 0L) "$whole €" else "$whole,${"%02d".format(cents % 100)} €"
}
fun cents(value: Any?): Long = when (value) {
    is Number -> Math.round(value.toDouble() * 100)
    is String -> value.trim().replace(',', '.').toDoubleOrNull()?.let { Math.round(it * 100) } ?: -1
    else -> -1
}

fun now(): String = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()
fun stamp(): String = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
fun fail(status: Int, code: String, message: String = code): Nothing = throw Fail(status, code, message)
fun need(ok: Boolean, code: String, status: Int = 422) { if (!ok) fail(status, code) }

/** One page of [rows]: the answer fields `items`, `has_more`, `total` and `page`. */
fun <T> page(rows: List<T>, page: Int, size: Int = 12, map: (T) -> Any?): Rec {
    val from = (page.coerceAtLeast(1) - 1) * size
    return rec("items" to rows.drop(from).take(size).map(map), "has_more" to (rows.size > from + size), "total" to rows.size, "page" to page.coerceAtLeast(1))
}

/** Splits a multipart/form-data body into its named parts. */
fun multipart(raw: ByteArray, boundary: String): Map<String, Part> {
    val text = String(raw, Charsets.ISO_8859_1)
    return text.split("--$boundary").mapNotNull { chunk ->
        val head = chunk.substringBefore("\r\n\r\n", "")
        if (head.isEmpty()) return@mapNotNull null
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
        val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val type = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim().orEmpty()
        name to Part(name, Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty(), type, data)
    }.toMap()
}

/** A small generated PNG, for seeded images served as bytes. */
fun png(seed: Int): ByteArray {
    val image = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, (seed * 2654435761L + x * 1024 + y * 8).toInt() and 0xFFFFFF)
    return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
}

fun main(args: Array<String>) {
    val backend = StandInBackend().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println(backend.baseUrl)
    Thread.currentThread().join()
}
