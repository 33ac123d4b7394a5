// Stand-in for the app's backend server, which we don't have: messages (inbox, threads, sending
// with photos, deal agreements, conversation management), my listings, the listing editor and
// the shop (business) workspace.
package ee.renteren.stubs

private val LINK = Regex("https?://([^/\\s?#:]+)", RegexOption.IGNORE_CASE)
private val HEX32 = Regex("[a-f0-9]{32}")
private val MY_FILTERS = mapOf("active" to setOf(1), "moderation" to setOf(0, 4), "waiting_payment" to setOf(5), "sold" to setOf(3), "archive" to setOf(2))
private val MY_ACTIONS = mapOf(1 to listOf("details", "view", "edit", "pause", "sold", "delete"), 2 to listOf("details", "edit", "publish", "delete"),
    0 to listOf("details", "edit", "delete"), 4 to listOf("details", "edit", "delete"), 5 to listOf("details", "edit", "delete"), 3 to listOf("details", "delete"))
private val MY_STATUS = mapOf("pause" to 2, "publish" to 1, "sold" to 3, "renew" to 1, "delete" to -1)
private val STATUS_LABEL = mapOf(0 to "Ülevaatusel / In review", 1 to "Aktiivne / Active", 2 to "Arhiivis / Archived", 3 to "Müüdud / Sold", 4 to "Tagasi lükatud / Rejected", 5 to "Ootab tasumist / Awaiting payment")
/** Deal agreement decisions: who may take them in which state, and the state they lead to. */
private val DEAL: Map<String, Triple<Boolean, String, String>> = mapOf("offer" to Triple(false, "requested", "offered"), "revise" to Triple(false, "offered", "offered"), "accept" to Triple(true, "offered", "accepted"),
    "decline" to Triple(false, "requested|offered", "declined"), "cancel" to Triple(true, "requested|offered", "cancelled"))
private val BUSINESS_SECTIONS = setOf("overview", "editor", "hours", "pages", "stock", "analytics", "team", "replies", "messages", "channel", "promotions", "plans")

internal fun StandInBackend.sellerRoutes() {
    // Seeded agreements run for 72 hours from the stand-in's start.
    table("conversations").mapNotNull { it.opt("agreement") }.filter { it.l("expires") == 0L }.forEach { it["expires"] = System.currentTimeMillis() / 1000 + 72 * 3600 }
    get("chats", auth = true) { c -> inbox(c) }
    get("chat", auth = true) { c -> thread(c, conversation(c, c.qi("id"))) }
    post("chat", auth = true) { c -> chatAction(c) }
    post("chat/agreement", auth = true) { c -> deal(c, c.s("id"), c.s("action"), c.body["buyer_fee_percent"]?.let { c.i("buyer_fee_percent") }, c.s("version")) }
    post("chat/photo", auth = true) { c ->
        val data = image(c)
        val id = hex(16)
        db.m("assets")[id] = rec("owner" to c.uid, "data" to data, "mime" to mime(data), "conversation" to (c.parts["conversation_id"] ?: c.parts["conversation"] ?: c.parts["id"])?.text?.toIntOrNull())
        rec("id" to id, "name" to (c.parts["file"]?.filename?.ifEmpty { null } ?: "photo.jpg"), "mime" to mime(data), "size" to data.size.toLong())
    }
    get("chat/asset", auth = true) { c -> asset(c.q("id")) }
    get("my-listings", auth = true) { c -> myListings(c) }
    post("my-listings", auth = true) { c ->
        val ids = c.body.list("ids").mapNotNull { (it as? Number)?.toInt() }
        need(ids.size in 1..100, "invalid_input")
        val rows = ids.map { id -> table("listings").firstOrNull { it.i("id") == id && it.i("seller") == c.uid && it.status() >= 0 } ?: fail(404, "not_found") }
        if (rows.any { c.s("operation") !in MY_ACTIONS[it.status()].orEmpty() || c.s("operation") !in MY_STATUS }) fail(409, "action_forbidden", "This action is not available for one of the listings")
        rows.forEach { it["status"] = MY_STATUS.getValue(c.s("operation")) }
        rec("updated" to rows.size)
    }
    get("editor", auth = true) { c ->
        if (c.q("id").isNotEmpty()) draftJson(draft(c, c.q("id")))
        else rec("items" to table("drafts").filter { it.i("user") == c.uid && it.s("state") == "draft" }.map { rec("id" to it.s("id"), "title" to (it.m("values")["title"]?.toString() ?: "")) })
    }
    post("editor", auth = true) { c -> editor(c) }
    get("editor/schema", auth = true) { c ->
        val path = generateSequence(c.qi("category")) { find("categories", it)?.i("parent_id")?.takeIf { p -> p > 0 } }.take(10).toSet()
        need(find("categories", c.qi("category")) != null, "invalid_input")
        val root = path.last()
        rec("fields" to table("fields").filter { it.i("category") in path }.map { rec("id" to it.i("id"), "name" to tr(it["name"], c.lang), "kind" to it.s("kind"), "required" to (it.i("id") == 1), "multiple" to false, "parent_id" to it.i("parent_id")) },
            "formats" to rec("booking" to (root == 7 || root == 10), "auction_min_days" to 1, "auction_max_days" to 14, "auction_step" to "1", "goods" to if (root == 4) "electronic_goods" else ""))
    }
    get("editor/options", auth = true) { c ->
        val field = find("fields", c.qi("field")) ?: fail(404, "not_found")
        val selected = runCatching { parseRec(c.q("selected").ifBlank { "{}" }) }.getOrDefault(rec())
        val parents = selected.ints(field.s("parent_id"))
        page(field.recs("options").filter { (field.i("parent_id") == 0 || it.i("parent") in parents) && tr(it["name"], c.lang).contains(c.q("q").trim(), true) }, c.qi("page"), 20) { rec("id" to it.i("id"), "name" to tr(it["name"], c.lang)) }
    }
    post("editor/photo", auth = true) { c ->
        val d = draft(c, c.parts["id"]?.text ?: c.s("id"))
        val request = c.parts["request_id"]?.text ?: c.s("request_id")
        d.recs("photos").firstOrNull { request.isNotEmpty() && it["request"] == request }?.let { return@post photoJson(it) }
        need(d.recs("photos").size < 20, "limit")
        val data = image(c); val id = hex(16)
        db.m("assets")[id] = rec("owner" to c.uid, "data" to data, "mime" to mime(data))
        val photo = rec("id" to id, "url" to "https://market.example/img/editor/$id.jpg", "review" to false, "rects" to mutableListOf<Any>(), "warning" to false, "request" to request)
        d.recs("photos") += photo; d.m("values").list("media") += id
        photoJson(photo)
    }
    get("editor/asset", auth = true) { c -> asset(c.q("id")) }
    get("business", auth = true) { c -> business(c) }
    post("business", auth = true) { c -> businessAction(c) }
    post("business/photo", auth = true) { c ->
        val shop = member(c, c.parts["shop_id"]?.text?.toIntOrNull() ?: c.i("shop_id"))
        val kind = c.parts["kind"]?.text ?: c.s("kind")
        need(kind in setOf("logo", "banner"), "invalid_input")
        if ((c.parts["revision"]?.text ?: c.s("revision")) != shop.i("revision").toString()) fail(409, "stale")
        val data = image(c); val id = hex(16)
        db.m("assets")[id] = rec("owner" to c.uid, "data" to data, "mime" to mime(data), "shop" to shop.i("id"))
        val url = "https://market.example/img/shops/$id.jpg"
        if (kind == "logo") shop["image"] = url else shop.list("banners").add(0, url)
        shop[kind + "_asset"] = id; shop["revision"] = shop.i("revision") + 1
        rec("url" to url, "id" to id)
    }
    get("business/asset", auth = true) { c -> member(c, c.qi("shop_id")); asset(c.q("id")) }
}

private fun mime(data: ByteArray) = when { data[0] == 0xFF.toByte() -> "image/jpeg"; data[1] == 'P'.code.toByte() -> "image/png"; else -> "image/webp" }

private fun StandInBackend.asset(id: String): Bytes {
    val stored = db.m("assets").opt(id) ?: if (HEX32.matches(id)) rec("data" to png(id.hashCode()), "mime" to "image/png") else fail(404, "image_unavailable")
    return Bytes(stored.s("mime"), stored["data"] as ByteArray)
}

// ---- chat --------------------------------------------------------------------------------

private fun StandInBackend.conversation(c: Call, id: Int) =
    table("conversations").firstOrNull { it.i("id") == id && (it.i("buyer") == c.uid || it.i("seller") == c.uid) } ?: fail(404, "not_found")

private fun peerOf(conv: Rec, uid: Int) = if (conv.i("buyer") == uid) conv.i("seller") else conv.i("buyer")
private fun readThrough(conv: Rec, uid: Int) = conv.m("read").i(uid.toString())

private fun StandInBackend.blocked(conv: Rec, uid: Int): Boolean {
    val peer = peerOf(conv, uid)
    return peer != 0 && (peer in (user(uid)?.ints("blocked") ?: emptyList()) || uid in (user(peer)?.ints("blocked") ?: emptyList()))
}

private fun StandInBackend.conversationJson(conv: Rec, c: Call): Rec {
    val peer = peerOf(conv, c.uid); val l = listing(conv.i("listing")); val last = conv.recs("messages").lastOrNull()
    val unread = conv.recs("messages").count { it.i("from") != c.uid && it.i("id") > readThrough(conv, c.uid) }
    val support = conv.s("kind") == "support"
    // The chat keeps only images on market.example, as its listing_image below: the avatar is given there too.
    return rec("id" to conv.i("id"), "peer_name" to if (support) "Renteren" else user(peer)?.s("name").orEmpty(), "avatar" to user(peer)?.s("avatar").orEmpty().replace("//marketplace.example/", "//market.example/"), "listing_id" to conv.i("listing"),
        "title" to if (support) tr(mapOf("et" to "Renteren tugi", "en" to "Renteren support"), c.lang) else tr(l?.get("title"), c.lang),
        "preview" to tr(last?.get("text"), c.lang).ifEmpty { if (last?.list("assets")?.isNotEmpty() == true) "📷" else "" }, "updated" to (last?.s("created") ?: ""),
        "unread" to unread, "can_send" to !blocked(conv, c.uid), "peer_id" to peer, "listing_image" to if (l != null) "https://market.example/img/listings/${l.i("id")}-1.jpg" else "",
        "price" to (l?.let { money(cents(it["price"])) } ?: ""), "pinned" to (c.uid in conv.ints("pinned")), "manual_unread" to (c.uid in conv.ints("unread_for")),
        "archived" to (c.uid in conv.ints("archived")), "blocked" to blocked(conv, c.uid), "has_attachment" to conv.recs("messages").any { it.list("assets").isNotEmpty() }, "kind" to conv.s("kind"))
}

private fun StandInBackend.inbox(c: Call): Rec {
    val q = c.s("q").trim(); val filter = c.s("filter").ifEmpty { "all" }
    val rows = table("conversations").filter { (it.i("buyer") == c.uid || it.i("seller") == c.uid) && it.recs("messages").isNotEmpty() }.map { it to conversationJson(it, c) }.filter { (conv, j) ->
        when (filter) { "archive" -> j["archived"] == true; "unread" -> j["archived"] != true && ((j["unread"] as Int) > 0 || j["manual_unread"] == true); else -> j["archived"] != true } &&
            (q.isEmpty() || "${j["title"]} ${j["peer_name"]}".contains(q, true) || conv.recs("messages").any { tr(it["text"], c.lang).contains(q, true) })
    }.sortedWith(compareByDescending<Pair<Rec, Rec>> { it.second["pinned"] == true }.thenByDescending { it.second.s("updated") })
    return page(rows, c.i("page"), 20) { it.second }.also { it["inbox"] = it["items"] }
}

private fun StandInBackend.dealJson(conv: Rec, c: Call): Rec? {
    val a = conv.opt("agreement") ?: return null
    val buyer = conv.i("buyer") == c.uid
    val goods = cents(a["goods"]); val delivery = cents(a["delivery"]); val fee = fee(goods)
    val share = if (a.containsKey("buyer_percent")) a.i("buyer_percent") else 100
    val buyerFee = fee * share / 100; val buyerDelivery = if (a.s("delivery_payer") == "seller") 0 else delivery
    val actions = DEAL.filter { (_, rule) -> rule.first == buyer && a.s("state") in rule.second.split('|') }.keys
    return rec("id" to a.s("id"), "title" to tr(listing(conv.i("listing"))?.get("title"), c.lang), "state" to a.s("state"), "version" to a.i("version"), "buyer" to buyer,
        "expires_at" to a.l("expires"), "server_time" to System.currentTimeMillis() / 1000, "actions" to actions, "quantity" to a.i("quantity"), "test" to a.b("test"),
        "delivery_address" to a.s("address"), "quote" to rec("goods_cents" to goods, "delivery_cents" to delivery, "fee_cents" to fee, "total_cents" to goods + buyerFee + buyerDelivery,
            "seller_cents" to goods - (fee - buyerFee) - (delivery - buyerDelivery), "buyer_fee_cents" to buyerFee, "seller_fee_cents" to fee - buyerFee,
            "buyer_delivery_cents" to buyerDelivery, "seller_delivery_cents" to delivery - buyerDelivery, "buyer_fee_bp" to FEE_BP * share / 100))
}

private fun StandInBackend.thread(c: Call, conv: Rec): Rec {
    val before = c.qi("before").takeIf { it > 0 } ?: Int.MAX_VALUE
    val older = conv.recs("messages").filter { it.i("id") < before }
    val shown = older.takeLast(30)
    val peerRead = readThrough(conv, peerOf(conv, c.uid))
    return rec("conversation" to conversationJson(conv, c), "has_more" to (older.size > shown.size), "can_report" to (conv.s("kind") != "support"),
        "items" to shown.asReversed().map { m ->
            val mine = m.i("from") == c.uid
            rec("id" to m.l("id"), "mine" to mine, "text" to tr(m["text"], c.lang), "created" to m.s("created"), "read" to (!mine || m.i("id") <= peerRead || conv.s("kind") == "support"),
                "assets" to m.list("assets").mapNotNull { id -> db.m("assets").opt(id.toString())?.let { a -> rec("id" to id, "name" to "photo.jpg", "mime" to a.s("mime"), "size" to (a["data"] as ByteArray).size.toLong()) } },
                "agreement" to if (m.b("agreement")) dealJson(conv, c) else null, "reportable" to (!mine && m.i("from") != 0))
        })
}

private fun StandInBackend.chatAction(c: Call): Any? {
    val action = c.s("action")
    if (action == "refresh") return inbox(c)
    if (action == "support") {
        val conv = table("conversations").firstOrNull { it.s("kind") == "support" && it.i("buyer") == c.uid }
            ?: conversationFor(c.uid, 0, 0).also { it["kind"] = "support"; addMessage(it, 0, mapOf("et" to "Tere! Kuidas saame aidata?", "en" to "Hello! How can we help?")) }
        return thread(c, conv)
    }
    if (action == "open") {
        val l = listing(c.i("listing_id"))?.takeIf { it.status() >= 0 } ?: fail(404, "not_found")
        need(l.i("seller") != c.uid, "own_listing")
        return thread(c, conversationFor(c.uid, l.i("seller"), l.i("id")))
    }
    if (action == "deal") return deal(c, c.s("agreement_id"), c.s("decision"), c.body["buyer_percent"]?.let { c.i("buyer_percent") }, "")
    val conv = conversation(c, c.i("conversation_id"))
    when (action) {
        "pin", "unread", "archive" -> {
            val key = if (action == "unread") "unread_for" else if (action == "archive") "archived" else "pinned"
            conv.list(key).removeIf { (it as? Number)?.toInt() == c.uid }
            if (c.b("enabled")) conv.list(key) += c.uid
        }
        "block" -> {
            val peer = peerOf(conv, c.uid); need(peer != 0, "action_forbidden", 403)
            c.user.list("blocked").removeIf { (it as? Number)?.toInt() == peer }
            if (c.b("enabled")) c.user.list("blocked") += peer
        }
        "report" -> {
            need(c.s("reason") in setOf("spam", "fraud", "abuse", "other"), "invalid_input")
            need(conv.recs("messages").any { it.l("id") == c.s("message_id").toLongOrNull() && it.i("from") != c.uid }, "not_found", 404)
            table("reports") += rec("message" to c.s("message_id"), "user" to c.uid, "reason" to c.s("reason"), "note" to c.s("note"), "date" to stamp())
        }
        "read" -> {
            conv.m("read")[c.uid.toString()] = maxOf(readThrough(conv, c.uid), c.i("through"))
            conv.list("unread_for").removeIf { (it as? Number)?.toInt() == c.uid }
        }
        "send" -> {
            conv.recs("messages").firstOrNull { it["request"] == c.s("request_id") && c.s("request_id").isNotEmpty() }?.let { return rec("id" to it.i("id")) }
            need(!blocked(conv, c.uid), "message_rejected", 403)
            val text = c.s("text").trim(); val assets = c.body.list("assets").map { it.toString() }
            need(text.length <= 2000 && (text.isNotEmpty() || assets.isNotEmpty()) && assets.size <= 8, "message_rejected")
            need(assets.all { db.m("assets").opt(it)?.i("owner") == c.uid }, "message_rejected")
            need(LINK.findAll(text).all { it.groupValues[1].lowercase().let { host -> host == "shop.example" || host.endsWith(".shop.example") } }, "external_link")
            val message = addMessage(conv, c.uid, text, assets)
            message["request"] = c.s("request_id")
            conv.m("read")[c.uid.toString()] = message.i("id")
            if (conv.s("kind") == "support") addMessage(conv, 0, mapOf("et" to "Aitäh! Tugi vastab tööpäeva jooksul.", "en" to "Thanks! Support will reply within a working day."))
            return rec("id" to message.i("id"))
        }
        else -> fail(422, "invalid_input")
    }
    return rec()
}

private fun StandInBackend.deal(c: Call, id: String, decision: String, buyerPercent: Int?, version: String): Any? {
    val conv = table("conversations").firstOrNull { it.opt("agreement")?.s("id") == id && (it.i("buyer") == c.uid || it.i("seller") == c.uid) } ?: fail(404, "not_found")
    val a = conv.m("agreement")
    if (version.isNotEmpty() && version != a.s("version")) fail(409, "stale")
    val rule = DEAL[decision] ?: fail(422, "invalid_input")
    need(rule.first == (conv.i("buyer") == c.uid) && a.s("state") in rule.second.split('|') && System.currentTimeMillis() / 1000 < a.l("expires"), "action_unavailable", 409)
    if (decision == "offer" || decision == "revise") {
        a["buyer_percent"] = (buyerPercent ?: 100).coerceIn(0, 100)
        a["delivery_payer"] = if (c.s("delivery_payer") == "seller") "seller" else "buyer"
    }
    a["state"] = rule.third; a["version"] = a.i("version") + 1
    val order = table("orders").firstOrNull { it.s("id") == a.s("order") }
    when (rule.third) {
        "accepted" -> if (order != null) { order["state"] = "confirmed"; order.recs("history") += rec("id" to order.recs("history").size + 1, "state" to "confirmed", "date" to stamp(), "text" to "", "photos" to 0) }
        "declined", "cancelled" -> order?.takeIf { it.s("state") == "pending" }?.let { it["state"] = "cancelled"; it.recs("history") += rec("id" to it.recs("history").size + 1, "state" to "cancelled", "date" to stamp(), "text" to "", "photos" to 0) }
    }
    addMessage(conv, c.uid, mapOf("et" to "Turvalise ostu olek: ${rule.third}", "en" to "Safe purchase: ${rule.third}"), agreement = true)
    return dealJson(conv, c)
}

// ---- my listings -------------------------------------------------------------------------

private fun StandInBackend.myListings(c: Call): Rec {
    val own = table("listings").filter { it.i("seller") == c.uid && it.status() >= 0 }
    val filter = c.q("filter").ifEmpty { "all" }; val q = c.q("q").trim()
    val rows = own.filter { (filter == "all" || it.status() in MY_FILTERS[filter].orEmpty()) && (q.isEmpty() || tr(it["title"], c.lang).contains(q, true) || it.s("id") == q.removePrefix("#")) }
    val sorted = when (c.q("sort")) {
        "cheap" -> rows.sortedBy { cents(it["price"]) }; "expensive" -> rows.sortedByDescending { cents(it["price"]) }
        "views" -> rows.sortedByDescending { it.i("views") }; else -> rows.sortedByDescending { it.s("published") }
    }
    return page(sorted, c.qi("page")) { l ->
        rec("id" to l.i("id"), "title" to tr(l["title"], c.lang), "status" to l.status(), "price" to money(cents(l["price"])),
            "image" to "https://market.example/img/listings/${l.i("id")}-1.jpg", "status_label" to STATUS_LABEL[l.status()]?.let { if (c.lang == "et") it.substringBefore(" / ") else it.substringAfter(" / ") },
            "number" to "#${l.i("id")}", "date" to l.s("published"), "expires" to runCatching { java.time.LocalDate.parse(l.s("published")).plusDays(60).toString() }.getOrDefault(""),
            "reason" to if (l.status() == 4) "Kuulutus ei vasta reeglitele" else "", "auction" to false,
            "metrics" to rec("views" to l.i("views"), "favorites" to table("users").count { l.i("id") in it.ints("favorites") },
                "contacts" to l.i("contacts"), "messages" to table("conversations").count { it.i("listing") == l.i("id") }),
            "actions" to MY_ACTIONS[l.status()].orEmpty())
    }.also { it["counts"] = (MY_FILTERS.keys + "all").associateWith { f -> own.count { l -> f == "all" || l.status() in MY_FILTERS.getValue(f) } } }
}

// ---- listing editor ----------------------------------------------------------------------

private fun StandInBackend.draft(c: Call, id: String) = table("drafts").firstOrNull { it.s("id") == id && it.i("user") == c.uid } ?: fail(404, "not_found")

private fun photoJson(p: Rec) = rec("id" to p.s("id"), "url" to p.s("url"), "review" to p.b("review"), "rects" to p["rects"], "warning" to p.b("warning"))

private fun draftJson(d: Rec) = rec("id" to d.s("id"), "revision" to d.i("revision"), "values" to d["values"], "listing_id" to d.i("listing"),
    "photos" to d.recs("photos").map(::photoJson), "state" to d.s("state"), "result" to d["result"])

private fun StandInBackend.editor(c: Call): Any? {
    if (c.action() == "begin") {
        need(HEX32.matches(c.s("id")), "invalid_input")
        table("drafts").firstOrNull { it.s("id") == c.s("id") && it.i("user") == c.uid }?.let { return draftJson(it) }
        val l = c.i("listing_id").takeIf { it > 0 }?.let { id -> table("listings").firstOrNull { it.i("id") == id && it.i("seller") == c.uid } ?: fail(403, "action_forbidden") }
        val values = if (l == null) rec("city" to c.user.i("city"), "contact_name" to c.user.s("name"), "price_currency_code" to "EUR")
            else rec("category_id" to l.i("category"), "title" to tr(l["title"], c.lang), "text" to tr(l["description"], c.lang), "price" to l["price"].toString(), "city" to l.i("city"),
                "price_currency_code" to "EUR", "delivery" to l.b("delivery"), "condition_new" to l.b("is_new"), "filter" to l.m("attrs").mapValues { listOf(it.value) })
        val d = rec("id" to c.s("id"), "user" to c.uid, "revision" to 1, "listing" to (l?.i("id") ?: 0), "values" to values, "photos" to mutableListOf<Rec>(), "state" to "draft")
        table("drafts") += d
        return draftJson(d)
    }
    if (c.action() == "listing") {
        val l = table("listings").firstOrNull { it.i("id") == c.i("listing_id") && it.i("seller") == c.uid } ?: fail(404, "not_found")
        l["status"] = MY_STATUS[c.s("operation")] ?: fail(422, "invalid_input")
        return rec()
    }
    val d = draft(c, c.s("id"))
    if (c.action() == "photo_confirm") {
        val photo = d.recs("photos").firstOrNull { it.s("id") == c.s("photo") } ?: fail(404, "not_found")
        photo["rects"] = c.body["rects"]; photo["review"] = false; photo["warning"] = false
        return photoJson(photo)
    }
    if (c.body.containsKey("revision") && c.s("revision") != d.s("revision")) fail(409, "stale")
    when (c.action()) {
        "save" -> {
            val values = c.body.opt("values") ?: rec(); val ids = d.recs("photos").map { it.s("id") }
            val media = if (values.containsKey("media")) values.list("media").map(Any?::toString).filter { it in ids } else ids
            d.recs("photos").removeIf { it.s("id") !in media }; d.recs("photos").sortBy { media.indexOf(it.s("id")) }
            values["media"] = media; d["values"] = values
        }
        "ai" -> {
            need(c.s("consent").isNotBlank(), "consent_required")
            val v = d.m("values")
            return rec("text" to "${v.s("title").ifEmpty { "Kuulutus" }}. ${tr(find("categories", v.i("category_id"))?.get("name"), c.lang)}. " +
                if (c.lang == "et") "Heas korras, saab vaadata Tallinnas. Küsi julgelt lisa!" else "In good condition. Feel free to ask for details!")
        }
        "discard" -> { table("drafts").remove(d); return rec() }
        "publish" -> {
            val v = d.m("values")
            val errors = listOfNotNull(
                ("category_id" to mapOf("et" to "Vali kategooria", "en" to "Choose a category")).takeIf { find("categories", v.i("category_id")) == null },
                ("title" to mapOf("et" to "Pealkiri peab olema 3–100 märki", "en" to "The title must be 3–100 characters")).takeIf { v.s("title").trim().length !in 3..100 },
                ("price" to mapOf("et" to "Sisesta hind", "en" to "Enter a price")).takeIf { cents(v["price"]) < 0 },
                ("text" to mapOf("et" to "Kirjeldus peab olema vähemalt 10 märki", "en" to "The description must be at least 10 characters")).takeIf { v.s("text").trim().length < 10 }).toMap().mapValues { tr(it.value, c.lang) }
            if (errors.isNotEmpty()) return rec("validation" to errors)
            val l = table("listings").firstOrNull { it.i("id") == d.i("listing") }
                ?: rec("id" to nextId("listings"), "seller" to c.uid, "published" to java.time.LocalDate.now().toString()).also { table("listings") += it }
            l += rec("category" to v.i("category_id"), "city" to (v.i("city").takeIf { it > 0 } ?: c.user.i("city")), "price" to cents(v["price"]) / 100.0, "status" to 1,
                "title" to v.s("title").trim(), "description" to v.s("text").trim(), "delivery" to v.b("delivery"), "is_new" to v.b("condition_new"),
                "attrs" to v.m("filter").mapValues { ((it.value as? List<*>)?.firstOrNull() ?: it.value).let { a -> a.toString().toLongOrNull() ?: a } })
            if (d.recs("photos").isNotEmpty()) l["images"] = d.recs("photos").map { it.s("url") }
            d["state"] = "published"; d["listing"] = l.i("id"); d["result"] = rec("listing_id" to l.i("id"), "status" to 1)
        }
        else -> fail(422, "invalid_input")
    }
    d["revision"] = d.i("revision") + 1
    return draftJson(d)
}

// ---- business workspace ------------------------------------------------------------------

private fun StandInBackend.member(c: Call, shop: Int): Rec {
    val s = find("shops", shop) ?: fail(404, "shop_unavailable")
    need(s.recs("team").any { it.i("user") == c.uid && it.s("role") != "invited" }, "action_forbidden", 403)
    return s
}

private fun role(s: Rec, uid: Int) = s.recs("team").firstOrNull { it.i("user") == uid }?.s("role").orEmpty()

private fun StandInBackend.business(c: Call): Rec {
    if (c.q("section") == "subscription") {
        find("shops", c.qi("shop_id")) ?: fail(404, "shop_unavailable")
        return c.user.m("shop_subscriptions").opt(c.q("shop_id")) ?: rec("enabled" to 0, "promos" to 0, "events" to 0, "email" to 0)
    }
    if (c.qi("shop_id") <= 0) return rec("shops" to table("shops").filter { s -> s.recs("team").any { it.i("user") == c.uid } }.map { s ->
        rec("id" to s.i("id"), "title" to tr(s["title"], c.lang), "image" to s["image"], "role" to role(s, c.uid))
    }, "can_create" to true).also { it["items"] = it["shops"] }
    val s = member(c, c.qi("shop_id")); val section = c.q("section").ifEmpty { "overview" }
    need(section in BUSINESS_SECTIONS, "invalid_input")
    val listings = shopListings(s.i("id"))
    val data: Rec = when (section) {
        "overview" -> rec("shop" to rec("id" to s.i("id"), "title" to tr(s["title"], c.lang), "image" to s["image"], "description" to tr(s["description"], c.lang)),
            "stats" to rec("listings" to listings.size, "views" to listings.sumOf { it.i("views") }, "messages" to table("conversations").count { conv -> listings.any { it.i("id") == conv.i("listing") } }))
        "editor" -> rec("values" to rec("title" to tr(s["title"], c.lang), "description" to tr(s["description"], c.lang), "phone" to s.s("phone"), "address" to s.s("address"),
            "logo" to s["image"], "banners" to s["banners"]))
        "hours" -> rec("hours" to s["hours"], "zones" to listOf("Europe/Tallinn", "Europe/Riga", "Europe/Vilnius", "Europe/Helsinki"))
        "pages" -> rec("pages" to s.recs("pages").map { rec("title" to tr(it["title"], c.lang), "content" to tr(it["content"], c.lang)) })
        "stock" -> page(listings, c.qi("page")) { rec("id" to it.i("id"), "title" to tr(it["title"], c.lang), "price" to money(cents(it["price"])), "status" to it.status()) }
        "analytics" -> rec("views" to listings.sumOf { it.i("views") }, "favorites" to listings.sumOf { l -> table("users").count { l.i("id") in it.ints("favorites") } },
            "days" to (6 downTo 0).map { java.time.LocalDate.now().minusDays(it.toLong()).toString() }.map { day -> rec("date" to day, "views" to listings.sumOf { l -> l.m("days").i(day) }) })
        "team" -> rec("members" to s.recs("team").map { rec("id" to it.i("user"), "name" to user(it.i("user"))?.s("name"), "email" to user(it.i("user"))?.s("email"), "role" to it.s("role")) })
        "replies" -> rec("replies" to s["replies"], "away" to s.i("away"), "away_texts" to s["away_texts"], "automation_enabled" to true)
        "messages" -> shopMessages(c, s)
        "channel" -> rec("posts" to s.recs("events").map { rec("id" to it.i("id"), "revision" to it.i("revision"), "title" to tr(it["title"], c.lang), "body" to tr(it["description"], c.lang),
            "event_date" to it.s("starts_at"), "ends_on" to it.s("ends_on"), "state" to it.s("state")) })
        "promotions" -> rec("products" to listings.map { val price = "%.2f".format(cents(it["price"]) / 100.0); rec("id" to it.i("id"), "title" to tr(it["title"], c.lang), "currency_code" to "EUR", "minimum" to price, "price" to price) },
            "drafts" to s.recs("promotions").filter { it.s("state") == "draft" }, "promotions" to s.recs("promotions").filter { it.s("state") != "draft" })
        else -> rec("plans" to listOf(rec("id" to "free", "name" to "Start", "price" to "0 €"), rec("id" to "pro", "name" to "Pro", "price" to "19 €")), "current" to s.s("plan"))
    }
    return data.apply { putAll(rec("shop_id" to s.i("id"), "section" to section, "role" to role(s, c.uid), "revision" to s.i("revision"), "data" to rec("revision" to s.i("revision").toString()))) }
}

private fun StandInBackend.shopMessages(c: Call, s: Rec): Rec {
    val conversations = table("conversations").filter { it.i("seller") == s.i("owner") && listing(it.i("listing"))?.i("shop") == s.i("id") }
    if (c.qi("dialogue") <= 0) return page(conversations, c.qi("page"), 20) { rec("id" to it.i("id"), "name" to user(it.i("buyer"))?.s("name"), "title" to tr(listing(it.i("listing"))?.get("title"), c.lang)) }
        .also { it["rows"] = it["items"]; it["dialogues"] = it["items"] }
    val conv = conversations.firstOrNull { it.i("id") == c.qi("dialogue") } ?: fail(404, "not_found")
    val older = conv.recs("messages").filter { c.qi("before") == 0 || it.i("id") < c.qi("before") }
    return rec("dialogue" to conv.i("id"), "title" to tr(listing(conv.i("listing"))?.get("title"), c.lang), "has_more" to (older.size > 30),
        "items" to older.takeLast(30).map { rec("id" to it.i("id"), "own" to (it.i("from") == s.i("owner")), "text" to tr(it["text"], c.lang), "images" to it.list("assets"), "has_media" to it.list("assets").isNotEmpty(), "date" to it.s("created")) },
        "replies" to s.recs("replies").map { rec("title" to it.s("title"), "body" to it.s("body")) })
}

private fun StandInBackend.businessAction(c: Call): Any? {
    if (c.q("section") == "subscription" && c.action().isEmpty()) {
        find("shops", c.qi("shop_id")) ?: fail(404, "shop_unavailable")
        c.user.m("shop_subscriptions")[c.q("shop_id")] = listOf("enabled", "promos", "events", "email").associateWith { if (c.b(it)) 1 else 0 }.toMutableMap<String, Any?>()
        return c.user.m("shop_subscriptions")[c.q("shop_id")]
    }
    if (c.action() == "create") {
        need(c.s("title").trim().length in 2..80, "invalid_input")
        val shop = rec("id" to nextId("shops"), "owner" to c.uid, "title" to c.s("title").trim(), "description" to "", "phone" to c.user.s("phone"), "address" to "", "banners" to mutableListOf<Any>(),
            "pages" to mutableListOf<Any>(), "hours" to rec("mode" to "unset", "timezone" to "Europe/Tallinn", "week" to mutableListOf<Any>(), "exceptions" to mutableListOf<Any>()),
            "events" to mutableListOf<Any>(), "team" to mutableListOf(rec("user" to c.uid, "role" to "owner")), "replies" to mutableListOf<Any>(), "away" to 0, "away_texts" to rec(), "plan" to "free")
        table("shops") += shop
        return rec("shop_id" to shop.i("id"))
    }
    val s = find("shops", c.i("shop_id")) ?: fail(404, "shop_unavailable")
    if (c.action() == "membership") return membership(c, s)
    member(c, s.i("id"))
    val request = c.s("request")
    s.recs("requests").firstOrNull { request.isNotEmpty() && it.s("id") == request }?.let { return it.m("answer") }
    if (c.body.containsKey("revision") && c.action() !in setOf("channel", "promotion") && c.s("revision") != s.s("revision").ifEmpty { "0" }) fail(409, "stale")
    val answer: Rec = when (c.action()) {
        "editor" -> {
            val values = c.body.opt("values") ?: c.body
            need(values.s("title").isEmpty() || values.s("title").trim().length in 2..80, "invalid_input")
            if (c.b("preview")) return rec("preview" to values)
            listOf("title", "description", "phone", "address").filter { values.containsKey(it) }.forEach { s[it] = values.s(it).trim() }
            rec()
        }
        "hours" -> {
            val hours = c.body.opt("hours") ?: fail(422, "hours_invalid")
            val bad = hours.recs("week").any { day -> day.list("slots").any { slot -> (slot as? List<*>)?.let { it.size != 2 || it[0].toString() >= it[1].toString() } ?: true } }
            if (bad) return rec("validation" to rec("hours" to "hours_order"))
            s["hours"] = hours; rec()
        }
        "pages" -> { s["pages"] = c.body.list("pages"); rec() }
        "replies" -> {
            need(c.body.list("replies").size <= 20, "limit")
            s["replies"] = c.body.list("replies"); s["away"] = if (c.b("away")) 1 else 0; s["away_texts"] = c.body.opt("away_texts") ?: rec(); rec()
        }
        "send" -> {
            val conv = table("conversations").firstOrNull { it.i("id") == c.i("dialogue") && it.i("seller") == s.i("owner") } ?: fail(404, "not_found")
            need(c.s("text").isNotBlank(), "invalid_input")
            addMessage(conv, s.i("owner"), c.s("text").trim()); rec()
        }
        "channel" -> {
            val events = s.recs("events")
            if (c.s("operation") == "archive") {
                val post = events.firstOrNull { it.i("id") == c.i("post") } ?: fail(404, "not_found")
                if (c.i("revision") != post.i("revision")) fail(409, "stale")
                post["state"] = "archived"; post["revision"] = post.i("revision") + 1
            } else {
                if (c.s("title").trim().isEmpty()) return rec("validation" to rec("title" to "required"))
                val post = events.firstOrNull { it.i("id") == c.i("post") && c.i("post") > 0 }
                    ?: rec("id" to (events.maxOfOrNull { it.i("id") } ?: 0) + 1, "state" to "published", "revision" to 0).also { events += it }
                if (c.i("post") > 0 && c.i("revision") != post.i("revision")) fail(409, "stale")
                post += rec("title" to c.s("title").trim().take(160), "description" to c.s("body").trim().take(4000), "starts_at" to c.s("event_date"), "ends_on" to c.s("ends_on"), "revision" to post.i("revision") + 1)
            }
            rec()
        }
        "promotion" -> {
            val values = c.body.opt("values") ?: rec(); val promotions = s.recs("promotions")
            when (c.s("operation")) {
                "publish", "draft" -> {
                    val product = shopListings(s.i("id")).firstOrNull { it.i("id") == values.i("ad") } ?: return rec("validation" to rec("ad" to "required"))
                    val price = cents(values["price"])
                    if (price <= 0 || price >= cents(product["price"])) return rec("validation" to rec("price" to "invalid"))
                    promotions.removeIf { it.s("id") == values.s("draft_id") }
                    promotions += rec("id" to (promotions.maxOfOrNull { it.i("id") } ?: 0) + 1, "title" to values.s("title"), "ad" to product.i("id"), "price" to values.s("price"), "start" to values.s("start"), "end" to values.s("end"),
                        "state" to if (c.s("operation") == "publish") "active" else "draft")
                }
                "remove" -> promotions.removeIf { it.s("id") == values.s("draft_id") }
                "cancel" -> promotions.firstOrNull { it.s("id") == values.s("id") }?.set("state", "cancelled") ?: fail(404, "not_found")
                else -> fail(422, "invalid_input")
            }
            rec()
        }
        else -> fail(422, "invalid_input")
    }
    s["revision"] = s.i("revision") + 1
    if (request.isNotEmpty()) s.recs("requests") += rec("id" to request, "answer" to answer)
    return answer
}

private fun StandInBackend.membership(c: Call, s: Rec): Rec {
    val team = s.recs("team"); val owner = role(s, c.uid) == "owner"
    when (c.s("operation")) {
        "invite" -> {
            need(owner, "action_forbidden", 403)
            val invited = table("users").firstOrNull { it.s("email").equals(c.s("email").trim(), true) } ?: fail(422, "invalid_input")
            if (team.none { it.i("user") == invited.i("id") }) team += rec("user" to invited.i("id"), "role" to "invited")
        }
        "revoke" -> { need(owner && c.i("user") != c.uid, "action_forbidden", 403); team.removeIf { it.i("user") == c.i("user") } }
        "accept" -> team.firstOrNull { it.i("user") == c.uid && it.s("role") == "invited" }?.set("role", "editor") ?: fail(404, "not_found")
        "decline", "leave" -> { need(!owner, "action_forbidden", 403); team.removeIf { it.i("user") == c.uid } }
        else -> fail(422, "invalid_input")
    }
    return rec()
}
