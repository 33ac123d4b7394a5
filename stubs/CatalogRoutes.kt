// Stand-in for the app's backend server, which we don't have: the catalog calls (config,
// categories, listings and detail, filters and options, seller pages, public shops, help) and
// listing-workspace (feed hiding, contacts, report, language).
package ee.renteren.stubs

import java.time.DayOfWeek
import java.time.ZoneId
import java.time.ZonedDateTime

private val PRICE = Regex("^[0-9]{1,10}([.,][0-9]{1,2})?$")
private val FEED_KINDS = mapOf("ad" to 500, "category" to 100, "city" to 100, "seller" to 100)

internal fun StandInBackend.catalogRoutes() {
    get("config") { c ->
        val config = db.m("config")
        rec("schema_version" to 1,
            "brand" to rec("name" to tr(config.m("brand")["name"], c.lang), "logo_url" to config.m("brand")["logo_url"]),
            "display" to config["display"], "auth" to rec("website_providers" to config["providers"]),
            "banner" to config["banner"],
            "countries" to table("countries").map { rec("id" to it.i("id"), "name" to tr(it["name"], c.lang)) })
    }
    get("categories") { c ->
        rec("categories" to table("categories").map { rec("id" to it.i("id"), "parent_id" to it.i("parent_id"), "name" to tr(it["name"], c.lang), "image_url" to it["image_url"]) })
    }
    get("listings") { c -> search(c) }
    get("listings/{id}") { c ->
        val l = listing(c.p().toIntOrNull() ?: 0)?.takeIf { it.status() >= 0 } ?: fail(404, "not_found")
        val day = java.time.LocalDate.now().toString()
        l["views"] = l.i("views") + 1; l.m("days")[day] = l.m("days").i(day) + 1
        rec("item" to listingJson(l, c.lang))
    }
    get("filters") { c ->
        val facets = facets(c.q("facets"))
        rec("fields" to fieldsFor(c.qi("category")).map { f ->
            val chosen = (facets[f.s("id")] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toInt() }
            rec("id" to f.i("id"), "name" to tr(f["name"], c.lang), "kind" to f.s("kind"), "parent_id" to f.i("parent_id"), "bounds" to f.list("bounds"),
                "selected_options" to f.recs("options").filter { it.i("id") in chosen }.map { rec("id" to it.i("id"), "name" to tr(it["name"], c.lang)) })
        })
    }
    get("filters/options") { c ->
        val field = find("fields", c.qi("field")) ?: fail(404, "not_found")
        val parents = (facets(c.q("facets"))[field.s("parent_id")] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toInt() }
        val options = field.recs("options").filter { field.i("parent_id") == 0 || it.i("parent") in parents }
            .filter { tr(it["name"], c.lang).contains(c.q("q").trim(), ignoreCase = true) }
        page(options, c.qi("page"), 20) { rec("id" to it.i("id"), "name" to tr(it["name"], c.lang)) }.also { it.remove("total") }
    }
    get("sellers/{id}") { c -> sellerPage(c) }
    get("shops") { c ->
        val shops = table("shops").filter { tr(it["title"], c.lang).contains(c.q("q").trim(), true) || tr(it["description"], c.lang).contains(c.q("q").trim(), true) }
        page(shops, c.qi("page"), 10) { s -> rec("id" to s.i("id"), "title" to tr(s["title"], c.lang), "image" to s["image"], "description" to tr(s["description"], c.lang)) + shopRating(s) }
    }
    get("shops/{id}") { c -> shopPage(c) }
    get("help") { c ->
        val help = db.m("help")
        rec("labels" to help.m("labels").mapValues { tr(it.value, c.lang) },
            "questions" to help.recs("questions").map { q -> rec("id" to q.i("id"), "category" to q.s("category"), "question" to tr(q["question"], c.lang), "answer" to tr(q["answer"], c.lang)) },
            "support_available" to db.m("config").b("support_available"))
    }
    post("listing-workspace", auth = true) { c -> listingWorkspace(c) }
}

internal fun Rec.status() = if (containsKey("status")) i("status") else 1
internal fun StandInBackend.listing(id: Int) = find("listings", id)
internal fun StandInBackend.active() = table("listings").filter { it.status() == 1 }

/** The category and all its descendants. */
internal fun StandInBackend.descendants(category: Int): Set<Int> {
    val found = mutableSetOf(category)
    do { val size = found.size; found += table("categories").filter { it.i("parent_id") in found }.map { it.i("id") } } while (size != found.size)
    return found
}

private fun StandInBackend.ancestors(category: Int): Set<Int> =
    generateSequence(category) { id -> find("categories", id)?.i("parent_id")?.takeIf { it > 0 } }.take(10).toSet()

private fun StandInBackend.fieldsFor(category: Int) = ancestors(category).let { path -> table("fields").filter { it.i("category") in path } }

internal fun StandInBackend.countryOf(city: Int) = find("cities", city)?.let { find("regions", it.i("region")) }?.i("country") ?: 0

private fun facets(raw: String): Map<String, Any?> =
    runCatching { parseRec(raw.ifBlank { "{}" }) }.getOrElse { fail(422, "invalid_facets") }

/** Every text of a translatable value, for searching in any language. */
private fun texts(value: Any?): String = if (value is Map<*, *>) value.values.joinToString(" ") else value?.toString().orEmpty()

private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

private fun matchesWords(l: Rec, words: List<String>) = (texts(l["title"]) + " " + texts(l["description"])).lowercase().let { hay -> words.all { it in hay } }

private fun distance(a: String, b: String): Int {
    var row = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        val next = IntArray(b.length + 1).also { it[0] = i }
        for (j in 1..b.length) next[j] = minOf(row[j] + 1, next[j - 1] + 1, row[j - 1] + if (a[i - 1] == b[j - 1]) 0 else 1)
        row = next
    }
    return row[b.length]
}

private fun matchesFacets(l: Rec, facets: Map<String, Any?>): Boolean = facets.all { (key, wanted) ->
    val value = l.m("attrs")[key] ?: return@all false
    when (wanted) {
        is List<*> -> if (wanted.all { it is Number }) wanted.any { (it as Number).toInt() == (value as? Number)?.toInt() }
            else wanted.firstOrNull()?.toString().orEmpty().let { value.toString().contains(it.trim(), ignoreCase = true) }
        is Map<*, *> -> {
            val number = (value as? Number)?.toDouble() ?: return@all false
            val from = wanted["from"]?.toString()?.replace(',', '.')?.toDoubleOrNull()
            val to = wanted["to"]?.toString()?.replace(',', '.')?.toDoubleOrNull()
            (from == null || number >= from) && (to == null || number <= to)
        }
        else -> true
    }
}

private fun sortListings(rows: List<Rec>, sort: String) = when (sort) {
    "newest", "recent" -> rows.sortedWith(compareByDescending<Rec> { it.s("published") }.thenByDescending { it.i("id") })
    "price_asc", "cheap" -> rows.sortedBy { cents(it["price"]) }
    "price_desc", "expensive" -> rows.sortedByDescending { cents(it["price"]) }
    else -> rows
}

private fun StandInBackend.search(c: Call): Rec {
    val from = c.q("price_from"); val to = c.q("price_to")
    need(listOf(from, to).all { it.isEmpty() || PRICE.matches(it) }, "invalid_price")
    val category = c.qi("category").takeIf { it > 0 }?.let { descendants(it) }
    val facets = facets(c.q("facets"))
    val rows = active().filter { l ->
        (category == null || l.i("category") in category) &&
            (c.qi("country") == 0 || countryOf(l.i("city")) == c.qi("country")) &&
            (c.qi("city") == 0 || l.i("city") == c.qi("city")) &&
            (from.isEmpty() || cents(l["price"]) >= cents(from)) && (to.isEmpty() || cents(l["price"]) <= cents(to)) &&
            matchesFacets(l, facets)
    }
    val query = words(c.q("q"))
    var found = rows.filter { matchesWords(it, query) }
    var correction: String? = null
    if (found.isEmpty() && query.isNotEmpty()) {
        val vocabulary = active().flatMap { words(texts(it["title"])) }.filter { it.length >= 3 }.toSet()
        val fixed = query.map { w -> if (vocabulary.any { w in it }) w else vocabulary.minByOrNull { distance(w, it) }?.takeIf { distance(w, it) <= if (w.length > 4) 2 else 1 } ?: w }
        if (fixed != query) rows.filter { matchesWords(it, fixed) }.takeIf { it.isNotEmpty() }?.let { found = it; correction = fixed.joinToString(" ") }
    }
    return page(sortListings(found, c.q("sort")), c.qi("page")) { listingJson(it, c.lang) }.also { it.remove("page"); if (correction != null) it["correction"] = correction }
}

/** A listing as the app reads it. */
internal fun StandInBackend.listingJson(l: Rec, lang: String): Rec {
    val id = l.i("id")
    val named = { list: List<Rec> -> list.map { rec("name" to tr(it["name"], lang), "value" to tr(it["value"], lang)) } }
    val attributes = l.m("attrs").mapNotNull { (key, value) ->
        val field = find("fields", key) ?: return@mapNotNull null
        val text = field.recs("options").firstOrNull { it.i("id") == (value as? Number)?.toInt() }?.let { tr(it["name"], lang) } ?: value.toString()
        rec("name" to tr(field["name"], lang), "value" to text)
    }
    return rec("id" to id, "title" to tr(l["title"], lang), "price" to money(cents(l["price"])), "url" to "https://market.example/listing/$id",
        "category_id" to l.i("category"), "category_name" to tr(find("categories", l.i("category"))?.get("name"), lang),
        "city" to find("cities", l.i("city"))?.s("name").orEmpty(), "city_id" to l.i("city"), "description" to tr(l["description"], lang),
        "seller_id" to l.i("seller"), "seller" to sellerJson(l.i("seller"), lang), "can_add_to_cart" to (l.b("cart") && l.status() == 1),
        "images" to (l["images"] ?: (1..2).map { "https://market.example/img/listings/$id-$it.jpg" }),
        "properties" to attributes + named(l.recs("properties")), "terms" to named(l.recs("terms")), "completed" to (l.status() == 3),
        "shop_id" to l.i("shop"), "is_new" to l.b("is_new"), "address" to l.s("address"), "published_at" to l.s("published"),
        "can_call" to l.b("can_call"), "contact_method" to if (l.b("can_call")) "all" else "message", "booking" to l.b("booking"),
        "old_price" to (l["old_price"]?.let { money(cents(it)) } ?: ""), "delivery" to l.b("delivery"))
}

/** Public reviews of a user: top-level reviews with a rating. */
internal fun StandInBackend.reviewsOf(user: Int) = table("reviews").filter { it.i("to") == user && it.i("parent") == 0 && it.i("rating") > 0 && it.i("status") == 1 }

internal fun StandInBackend.sellerJson(id: Int, lang: String): Rec {
    val u = user(id) ?: rec("id" to id, "name" to "Renteren")
    val reviews = reviewsOf(id)
    return rec("id" to id, "name" to u.s("name"), "avatar" to (u["avatar"] ?: ""), "rating" to reviews.map { it.i("rating") }.average().takeIf { !it.isNaN() }?.let { Math.round(it * 10) / 10.0 },
        "reviews" to reviews.size, "verified" to u.b("verified"), "since" to u.s("since"), "city" to find("cities", u.i("city"))?.s("name").orEmpty(),
        "active" to table("listings").count { it.i("seller") == id && it.status() == 1 }, "sold" to table("listings").count { it.i("seller") == id && it.status() == 3 })
}

private fun StandInBackend.sellerPage(c: Call): Rec {
    val id = c.p().toIntOrNull() ?: 0
    if (user(id) == null) fail(404, "not_found")
    val section = c.q("section").ifEmpty { "active" }
    val own = table("listings").filter { it.i("seller") == id && it.status() == if (section == "sold") 3 else 1 }
    val category = c.qi("category").takeIf { it > 0 }?.let { descendants(it) }
    val rows = sortListings(own.filter { (category == null || it.i("category") in category) && matchesWords(it, words(c.q("q"))) }, c.q("sort"))
    val reviews = reviewsOf(id).sortedByDescending { it.s("date") }
    val listed = page(if (section == "reviews" || section == "about") emptyList() else rows, c.qi("page")) { listingJson(it, c.lang) }
    val reviewed = page(reviews, if (section == "reviews") c.qi("page") else 1, 10) { r -> rec("id" to r.i("id"), "name" to user(r.i("from"))?.s("name").orEmpty(), "rating" to r.i("rating"), "text" to r.s("text"), "date" to r.s("date").take(10)) }
    return rec("seller" to sellerJson(id, c.lang), "items" to listed["items"], "reviews" to reviewed["items"],
        "categories" to own.groupBy { it.i("category") }.map { (cat, list) -> rec("id" to cat, "name" to tr(find("categories", cat)?.get("name"), c.lang), "count" to list.size) },
        "has_more" to (if (section == "reviews") reviewed else listed)["has_more"], "total" to (if (section == "reviews") reviews.size else rows.size))
}

internal fun StandInBackend.shopListings(shop: Int) = active().filter { it.i("shop") == shop }

private fun StandInBackend.shopReviews(s: Rec): List<Rec> {
    val ids = table("listings").filter { it.i("shop") == s.i("id") }.map { it.i("id") }.toSet()
    return reviewsOf(s.i("owner")).filter { it.i("listing") in ids }
}

private fun StandInBackend.shopRating(s: Rec) = shopReviews(s).let { r ->
    rec("rating" to (r.map { it.i("rating") }.average().takeIf { !it.isNaN() } ?: 0.0), "reviews" to r.size)
}

/** Whether the shop is open now, from its weekly hours in its own time zone. */
private fun openNow(hours: Rec): Boolean {
    if (hours.s("mode") == "always") return true
    if (hours.s("mode") != "weekly") return false
    val time = ZonedDateTime.now(runCatching { ZoneId.of(hours.s("timezone")) }.getOrDefault(ZoneId.of("UTC")))
    val day = hours.recs("week").getOrNull(time.dayOfWeek.value - DayOfWeek.MONDAY.value) ?: return false
    val clock = "%02d:%02d".format(time.hour, time.minute)
    return day.s("type") == "all_day" || day.s("type") == "hours" && day.list("slots").any { slot -> (slot as List<*>).let { clock >= it[0].toString() && clock < it[1].toString() } }
}

private fun StandInBackend.shopPage(c: Call): Rec {
    val s = find("shops", c.p()) ?: fail(404, "not_found")
    val category = c.qi("category").takeIf { it > 0 }?.let { descendants(it) }
    val listings = shopListings(s.i("id"))
    val section = c.q("section").ifEmpty { "catalogue" }
    val items = listings.filter { (category == null || it.i("category") in category) && matchesWords(it, words(c.q("q"))) }
    val listed = page(items, if (section == "catalogue") c.qi("page") else 1) { listingJson(it, c.lang) }
    val events = s.recs("events").filter { it.s("state") == "published" && (c.qi("before") == 0 || it.i("id") < c.qi("before")) }.sortedByDescending { it.i("id") }
    val reviews = shopReviews(s)
    return rec("shop" to rec("title" to tr(s["title"], c.lang), "image" to s["image"], "owner_id" to s.i("owner"), "hours" to s["hours"], "today" to rec("open" to openNow(s.m("hours"))),
            "description" to tr(s["description"], c.lang), "contacts" to rec("phone" to s.s("phone"), "address" to s.s("address")), "banners" to s["banners"],
            "pages" to s.recs("pages").map { rec("title" to tr(it["title"], c.lang), "content" to tr(it["content"], c.lang)) }) + shopRating(s),
        "categories" to listings.map { it.i("category") }.distinct().map { rec("id" to it, "name" to tr(find("categories", it)?.get("name"), c.lang)) },
        "items" to listed["items"],
        "events" to events.take(10).map { rec("id" to it.i("id"), "title" to tr(it["title"], c.lang), "description" to tr(it["description"], c.lang), "starts_at" to it.s("starts_at")) },
        "reviews" to reviews.map { rec("rating" to it.i("rating"), "buyer_name" to user(it.i("from"))?.s("name").orEmpty(), "comment" to it.s("text")) },
        "has_more" to when (section) { "catalogue" -> listed["has_more"]; "channel" -> events.size > 10; else -> false })
}

private fun StandInBackend.listingWorkspace(c: Call): Rec {
    val feedback = c.user.m("feedback")
    val answer = { rec("feedback" to FEED_KINDS.keys.associateWith { feedback.ints(it) }) }
    when (c.action()) {
        "hide" -> {
            val kind = c.s("kind"); val l = listing(c.i("id")) ?: fail(404, "not_found")
            need(kind in FEED_KINDS, "invalid_input")
            val entity = when (kind) { "ad" -> l.i("id"); "category" -> l.i("category"); "city" -> l.i("city"); else -> l.i("seller") }
            val ids = feedback.list(kind)
            if (entity !in feedback.ints(kind)) { need(ids.size < FEED_KINDS.getValue(kind), "limit"); ids += entity }
            return answer()
        }
        "restore" -> { feedback.list(c.s("kind")).removeIf { (it as? Number)?.toInt() == c.i("entity").takeIf { e -> e > 0 } ?: c.i("id") }; return answer() }
        "restore_all" -> { feedback.clear(); return answer() }
        "feedback", "load" -> return answer()
        "contacts" -> {
            val l = listing(c.i("id"))?.takeIf { it.status() == 1 } ?: fail(404, "not_found")
            val seller = user(l.i("seller"))
            if (seller == null || seller.m("values")["show_phone"] == false || !l.b("can_call") && seller.s("phone").isEmpty()) fail(403, "contacts_unavailable")
            return rec("phone" to seller.s("phone"))
        }
        "report" -> {
            need(listing(c.i("id")) != null, "not_found", 404)
            need(c.s("text").trim().length in 5..1000, "invalid_input")
            table("reports") += rec("listing" to c.i("id"), "user" to c.uid, "text" to c.s("text").trim(), "date" to stamp())
            return rec()
        }
        "language" -> {
            need(c.s("language") in StandInBackend.LANGUAGES, "invalid_input")
            c.user["preferred_language"] = c.s("language"); c.user.m("values")["language"] = c.s("language")
            return rec()
        }
        else -> fail(422, "unknown_operation")
    }
}
