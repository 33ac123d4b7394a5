// Stand-in for the app's backend server, which we don't have: the commerce calls (cart,
// checkout with pickup points and quotes, orders and their state changes and photos, reviews).
package ee.renteren.stubs

private val PHONE = Regex("^\\+[1-9]\\d{6,14}$")
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val ACTIVE = setOf("pending", "confirmed", "shipped", "dispute")
private val STATUS = mapOf(
    "pending" to mapOf("et" to "Ootab kinnitust", "en" to "Awaiting confirmation"), "confirmed" to mapOf("et" to "Kinnitatud", "en" to "Confirmed"),
    "shipped" to mapOf("et" to "Teel", "en" to "Shipped"), "completed" to mapOf("et" to "Lõpetatud", "en" to "Completed"),
    "cancelled" to mapOf("et" to "Tühistatud", "en" to "Cancelled"), "dispute" to mapOf("et" to "Vaidlus", "en" to "In dispute"))
private val DISPUTE = mapOf("not_received" to mapOf("et" to "Kaupa pole saabunud", "en" to "Item not received"),
    "not_as_described" to mapOf("et" to "Ei vasta kirjeldusele", "en" to "Not as described"), "damaged" to mapOf("et" to "Kahjustatud", "en" to "Damaged"))
/** Order actions per role and state, and the state each one leads to. */
private val ACTIONS = mapOf(
    "seller" to mapOf("pending" to listOf("confirm", "cancel", "chat"), "confirmed" to listOf("ship", "cancel", "chat"), "shipped" to listOf("chat"), "dispute" to listOf("chat")),
    "buyer" to mapOf("pending" to listOf("cancel", "chat"), "confirmed" to listOf("cancel", "chat"), "shipped" to listOf("complete", "dispute", "chat"), "dispute" to listOf("chat")))
private val NEXT = mapOf("confirm" to "confirmed", "ship" to "shipped", "complete" to "completed", "dispute" to "dispute", "cancel" to "cancelled")
private val REPORT_REASONS = setOf("spam", "abuse", "false_information", "personal_data", "other")

internal fun StandInBackend.commerceRoutes() {
    get("cart", auth = true) { c -> cart(c.user, c.lang) }
    post("cart", auth = true) { c -> cartAction(c) }
    get("checkout", auth = true) { c -> if (c.q("mode") == "points") points(c) else summary(c) }
    post("checkout", auth = true) { c -> checkout(c) }
    get("orders", auth = true) { c -> if (c.q("mode") == "detail") orderDetail(c) else orderList(c) }
    post("orders", auth = true) { c ->
        when {
            c.q("Action") == "order_respond" || c.s("action").isNotEmpty() -> respond(c)
            c.q("Action") == "order_get" || c.q("Action").isEmpty() && !c.body.containsKey("side") && c.body.containsKey("id") -> orderDetail(c)
            else -> orderList(c)
        }
    }
    get("orders/asset", auth = true) { c ->
        val order = order(c, c.q("id"))
        val entry = order.recs("history").firstOrNull { it.i("id") == c.qi("history_id") } ?: fail(404, "image_unavailable")
        need(c.qi("index") in 0 until entry.i("photos"), "image_unavailable", 404)
        Bytes("image/png", png(order.s("id").hashCode() + entry.i("id") * 31 + c.qi("index")))
    }
    get("reviews", auth = true) { c -> reviewList(c) }
    post("reviews", auth = true) { c -> reviewAction(c) }
}

// ---- cart --------------------------------------------------------------------------------

private fun StandInBackend.cart(u: Rec, lang: String): Rec {
    val rows = u.recs("cart").map { item ->
        val l = listing(item.i("listing")) ?: rec()
        val available = l.status() == 1 && l.b("cart")
        rec("id" to item.i("id"), "listing_id" to item.i("listing"), "title" to tr(l["title"], lang), "image" to "https://market.example/img/listings/${item.i("listing")}-1.jpg",
            "quantity" to item.i("quantity"), "total_cents" to cents(l["price"]) * item.i("quantity"), "available" to available, "can_request" to (available && l.i("seller") != u.i("id")))
    }
    return rec("items" to rows.take(100), "total_cents" to rows.filter { it["available"] == true }.sumOf { it["total_cents"] as Long }, "revision" to "r${u.i("cart_revision")}", "overflow" to (rows.size > 100))
}

private fun StandInBackend.cartAction(c: Call): Rec {
    val u = c.user; val items = u.recs("cart")
    if (c.body.containsKey("revision") && c.s("revision") != "r${u.i("cart_revision")}") fail(409, "conflict")
    val item = { items.firstOrNull { it.i("id") == c.i("id") } ?: fail(404, "not_found") }
    when (c.action()) {
        "add" -> {
            val l = listing(c.i("listing_id"))?.takeIf { it.status() == 1 } ?: fail(404, "not_found")
            need(l.b("cart"), "cart_unavailable"); need(l.i("seller") != u.i("id"), "own_listing")
            val existing = items.firstOrNull { it.i("listing") == l.i("id") }
            if (existing != null) existing["quantity"] = (existing.i("quantity") + 1).coerceAtMost(100)
            else items += rec("id" to (table("users").flatMap { it.recs("cart") }.maxOfOrNull { it.i("id") } ?: 0) + 1, "listing" to l.i("id"), "quantity" to 1)
        }
        "quantity" -> { need(c.i("quantity") in 1..100, "invalid_input"); item()["quantity"] = c.i("quantity") }
        "remove" -> items.remove(item())
        "request" -> {
            val l = listing(item().i("listing")) ?: fail(404, "not_found")
            val conversation = conversationFor(u.i("id"), l.i("seller"), l.i("id"))
            addMessage(conversation, u.i("id"), mapOf("et" to "Soovin kokku leppida üleandmise: ${tr(l["title"], "et")} × ${item().i("quantity")}", "en" to "I'd like to arrange a handover: ${tr(l["title"], "en")} × ${item().i("quantity")}"))
            return rec("conversation_id" to conversation.i("id"))
        }
        else -> fail(422, "invalid_input")
    }
    u["cart_revision"] = u.i("cart_revision") + 1
    return cart(u, c.lang)
}

// ---- checkout ----------------------------------------------------------------------------

private fun StandInBackend.cartLine(c: Call): Pair<Rec, Rec> {
    val item = c.user.recs("cart").firstOrNull { it.i("id") == c.i("cart_id") } ?: fail(404, "checkout_unavailable")
    val l = listing(item.i("listing"))?.takeIf { it.status() == 1 && it.b("cart") } ?: fail(409, "checkout_changed")
    return item to l
}

private fun StandInBackend.summary(c: Call): Rec {
    val (item, l) = cartLine(c); val u = c.user
    val recipient = u.opt("recipient") ?: rec("name" to u.s("name").substringBefore(' '), "surname" to u.s("name").substringAfter(' ', ""), "phone" to u.s("phone"), "email" to u.s("email"))
    return rec("title" to tr(l["title"], c.lang), "quantity" to item.i("quantity"), "unit_cents" to cents(l["price"]), "seller" to user(l.i("seller"))?.s("name"),
        "recipient" to recipient, "services" to if (l.b("delivery")) table("delivery").map { rec("id" to it.i("id"), "name" to it.s("name"), "countries" to it["countries"]) } else emptyList<Any>())
}

private fun StandInBackend.points(c: Call): Rec {
    cartLine(c)
    val rows = table("points").filter { it.i("service") == c.qi("service_id") && it.s("country") == c.q("country") && (it.s("name") + " " + it.s("address")).contains(c.q("q").trim(), true) }
    return page(rows, c.qi("page"), 5) { rec("id" to it.i("id"), "name" to it.s("name"), "address" to it.s("address")) }
}

private fun StandInBackend.checkout(c: Call): Rec {
    val u = c.user
    if (c.action() == "submit") table("requests").firstOrNull { it.s("id") == c.s("request_id") && it.i("user") == u.i("id") }?.let { return it.m("answer") }
    val (item, l) = cartLine(c)
    val point = if (c.s("handover") == "point") {
        need(l.b("delivery"), "delivery_unavailable")
        val recipient = c.body.opt("recipient") ?: rec()
        need(recipient.s("name").isNotBlank() && recipient.s("surname").isNotBlank() && PHONE.matches(recipient.s("phone").filterNot { it in " ()-" }) && EMAIL.matches(recipient.s("email")), "recipient_invalid")
        find("points", c.i("point_id")) ?: fail(422, "choose_point")
    } else null
    val service = point?.let { find("delivery", it.i("service")) }
    val goods = cents(l["price"]) * item.i("quantity"); val delivery = service?.let { cents(it["price"]) } ?: 0L; val fee = fee(goods)
    val fees = rec("goods_cents" to goods, "delivery_cents" to delivery, "fee_cents" to fee, "total_cents" to goods + delivery)
    if (c.action() == "quote") {
        val token = hex(16)
        table("quotes") += rec("token" to token, "cart" to item.i("id"), "point" to (point?.i("id") ?: 0), "created" to System.currentTimeMillis())
        return rec("quote_token" to token, "fees" to fees, "point" to point?.let { rec("service" to service?.s("name"), "name" to it.s("name"), "address" to it.s("address")) })
    }
    need(c.action() == "submit" && c.b("confirmed"), "invalid_input")
    val quote = table("quotes").firstOrNull { it.s("token") == c.s("quote_token") && it.i("cart") == item.i("id") && it.i("point") == (point?.i("id") ?: 0) }
    if (quote == null || System.currentTimeMillis() - quote.l("created") > 600_000) fail(409, "quote_expired")
    table("quotes").remove(quote)
    if (c.b("remember")) u["recipient"] = c.body.opt("recipient")
    val order = rec("id" to "R-${1000 + table("orders").size + 1}", "kind" to "live", "buyer" to u.i("id"), "seller" to l.i("seller"), "listing" to l.i("id"),
        "quantity" to item.i("quantity"), "state" to "pending", "created" to stamp(), "delivery" to delivery, "fee" to fee, "point" to point?.s("name"), "history" to mutableListOf<Rec>())
    table("orders") += order
    history(order, "pending", u.i("id"), "")
    val conversation = conversationFor(u.i("id"), l.i("seller"), l.i("id"))
    conversation["agreement"] = rec("id" to "ag-${order.s("id")}", "state" to "requested", "version" to 1, "quantity" to item.i("quantity"), "goods" to goods / 100.0,
        "delivery" to delivery / 100.0, "order" to order.s("id"), "expires" to System.currentTimeMillis() / 1000 + 72 * 3600, "address" to point?.let { it.s("name") + ", " + it.s("address") })
    addMessage(conversation, u.i("id"), mapOf("et" to "Soovin osta Renterenis: ${tr(l["title"], "et")}", "en" to "I'd like to buy through Renteren: ${tr(l["title"], "en")}"), agreement = true)
    u.recs("cart").remove(item); u["cart_revision"] = u.i("cart_revision") + 1
    val answer = rec("conversation_id" to conversation.i("id"), "order_id" to order.s("id"))
    table("requests") += rec("id" to c.s("request_id"), "user" to u.i("id"), "answer" to answer)
    return answer
}

// ---- orders ------------------------------------------------------------------------------

private fun StandInBackend.order(c: Call, id: String): Rec =
    table("orders").firstOrNull { it.s("id") == id && (it.i("buyer") == c.uid || it.i("seller") == c.uid) } ?: fail(404, "order_unavailable")

private fun role(order: Rec, uid: Int) = if (order.i("seller") == uid) "seller" else "buyer"
private fun actions(order: Rec, uid: Int) = ACTIONS.getValue(role(order, uid))[order.s("state")].orEmpty()
/** The service fee on goods, in basis points: one rule for the quote, the purchase card and the order. */
internal const val FEE_BP = 200
internal fun fee(goods: Long) = Math.round(goods * FEE_BP / 10_000.0)
private fun amount(order: Rec, l: Rec?) = cents(l?.get("price")) * order.i("quantity") + order.l("delivery")
private fun history(order: Rec, state: String, by: Int, text: String) {
    order.recs("history") += rec("id" to order.recs("history").size + 1, "state" to state, "date" to stamp(), "text" to text, "photos" to 0, "by" to by)
}

private fun StandInBackend.orderList(c: Call): Rec {
    val side = c.s("side").ifEmpty { "buy" }; val filter = c.s("filter").ifEmpty { "active" }; val q = c.s("q").trim()
    val rows = table("orders").filter { o ->
        o.i(if (side == "sell") "seller" else "buyer") == c.uid && o.s("kind") == c.s("kind").ifEmpty { "live" } &&
            when (filter) { "active" -> o.s("state") in ACTIVE; "completed", "cancelled", "dispute" -> o.s("state") == filter; else -> true } &&
            (q.isEmpty() || o.s("id").contains(q, true) || tr(listing(o.i("listing"))?.get("title"), c.lang).contains(q, true))
    }.sortedByDescending { it.s("created") }
    return page(rows, c.i("page")) { o ->
        val l = listing(o.i("listing"))
        rec("id" to o.s("id"), "kind" to o.s("kind"), "state" to o.s("state"), "status" to tr(STATUS[o.s("state")], c.lang), "amount_cents" to amount(o, l),
            "title" to tr(l?.get("title"), c.lang), "peer" to user(o.i(if (side == "sell") "buyer" else "seller"))?.s("name"), "date" to o.s("created"),
            "image" to "https://market.example/img/listings/${o.i("listing")}-1.jpg", "attention" to actions(o, c.uid).any { it != "chat" && it != "cancel" })
    }.also { it["more"] = it["has_more"] }
}

private fun StandInBackend.orderDetail(c: Call): Rec {
    val o = order(c, c.s("id")); val l = listing(o.i("listing")); val seller = role(o, c.uid) == "seller"
    val before = c.s("history_before").ifEmpty { c.s("before") }.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
    val older = o.recs("history").filter { it.i("id") < before }
    val shown = older.takeLast(5)
    val goods = cents(l?.get("price")) * o.i("quantity")
    return rec("id" to o.s("id"), "kind" to o.s("kind"), "revision" to "v${o.recs("history").size}", "state" to o.s("state"), "status" to tr(STATUS[o.s("state")], c.lang),
        "actions" to actions(o, c.uid), "title" to tr(l?.get("title"), c.lang), "listing_id" to o.i("listing"), "test" to (o.s("kind") == "test"),
        "buyer" to user(o.i("buyer"))?.s("name"), "seller" to user(o.i("seller"))?.s("name"), "peer" to user(o.i(if (seller) "buyer" else "seller"))?.s("name"),
        "peer_id" to o.i(if (seller) "buyer" else "seller"), "date" to o.s("created"), "amount_cents" to amount(o, l), "paid" to (o.s("state") != "pending" && o.s("state") != "cancelled"),
        "fees" to rec("goods_cents" to goods, "delivery_cents" to o.l("delivery"), "fee_cents" to o.l("fee"), "total_cents" to goods + o.l("delivery")),
        "delivery" to o["point"], "tracking" to o["tracking"], "conversation_id" to o["conversation"],
        "items" to listOf(rec("listing_id" to o.i("listing"), "title" to tr(l?.get("title"), c.lang), "quantity" to o.i("quantity"), "unit_cents" to cents(l?.get("price")),
            "total_cents" to goods, "image" to "https://market.example/img/listings/${o.i("listing")}-1.jpg")),
        "history" to shown.reversed().map { h -> rec("id" to h.i("id"), "state" to h.s("state"), "status" to tr(STATUS[h.s("state")], c.lang), "date" to h.s("date"), "text" to h.s("text"), "photos" to h.i("photos")) },
        "history_more" to (older.size > shown.size), "history_cursor" to (shown.firstOrNull()?.i("id") ?: 0),
        "dispute_reasons" to DISPUTE.mapValues { tr(it.value, c.lang) })
}

private fun StandInBackend.respond(c: Call): Rec {
    table("requests").firstOrNull { it.s("id") == c.s("request_id") && it.i("user") == c.uid }?.let { return it.m("answer") }
    val o = order(c, c.s("id")); val action = c.s("action")
    if (c.s("revision") != "v${o.recs("history").size}") fail(409, "stale")
    val allowed = actions(o, c.uid)
    need(action in allowed || action == "cancel_prepare" && "cancel" in allowed, "action_unavailable", 409)
    val answer: Rec = when (action) {
        "chat" -> {
            val conversation = conversationFor(o.i("buyer"), o.i("seller"), o.i("listing"))
            o["conversation"] = conversation.i("id")
            rec("conversation_id" to conversation.i("id"))
        }
        "cancel_prepare" -> {
            need(c.s("text").length >= 3, "reason_required")
            val token = hex(16); o["hold"] = rec("token" to token, "until" to System.currentTimeMillis() + 3000)
            rec("hold_token" to token, "wait_seconds" to 3)
        }
        else -> {
            if (action == "cancel") {
                val hold = o.opt("hold")
                need(hold != null && hold.s("token") == c.s("hold_token"), "hold_required", 409)
                need(System.currentTimeMillis() >= hold!!.l("until"), "hold_active", 409)
                o.remove("hold")
            }
            if (action == "dispute") need(c.s("reason") in DISPUTE && c.s("text").isNotBlank(), "dispute_reason_required")
            if (action == "ship") o["tracking"] = c.s("text").trim().ifEmpty { null }
            o["state"] = NEXT.getValue(action)
            history(o, o.s("state"), c.uid, c.s("text").trim())
            if (action == "complete") listing(o.i("listing"))?.takeIf { it.b("booking").not() && !it.b("cart") }?.set("status", 3)
            rec("state" to o.s("state"))
        }
    }
    table("requests") += rec("id" to c.s("request_id"), "user" to c.uid, "answer" to answer)
    return answer
}

// ---- reviews -----------------------------------------------------------------------------

private fun StandInBackend.reviewJson(r: Rec, c: Call): Rec {
    val l = listing(r.i("listing")); val mine = r.i("from") == c.uid
    val replied = table("reviews").any { it.i("parent") == r.i("id") }
    return rec("id" to r.i("id"), "parent_id" to r.i("parent"), "from_id" to r.i("from"), "to_id" to r.i("to"), "from" to user(r.i("from"))?.s("name"), "to" to user(r.i("to"))?.s("name"),
        "text" to r.s("text"), "rating" to r.i("rating"), "status" to r.i("status"), "status_label" to if (r.i("status") == 1) "published" else "pending",
        "revision" to "r${r.i("revision")}", "date" to r.s("date"), "listing_id" to r.i("listing"), "listing_title" to tr(l?.get("title"), c.lang),
        "image" to if (l != null) "https://market.example/img/listings/${r.i("listing")}-1.jpg" else "", "listing_available" to (l?.status() == 1),
        "media" to r.list("media"), "order_id" to r.s("order"), "mine" to mine, "can_reply" to (r.i("to") == c.uid && r.i("parent") == 0 && !replied),
        "can_delete" to mine, "can_report" to !mine)
}

/** Completed orders of the user that the user has not reviewed yet. */
private fun StandInBackend.candidates(uid: Int) = table("orders").filter { o ->
    o.s("state") == "completed" && (o.i("buyer") == uid || o.i("seller") == uid) &&
        table("reviews").none { it.i("from") == uid && it.s("order") == o.s("id") && it.i("parent") == 0 }
}

private fun StandInBackend.reviewList(c: Call): Rec {
    when (c.q("mode")) {
        "detail" -> {
            val r = find("reviews", c.qi("id"))?.takeIf { it.i("status") == 1 || it.i("from") == c.uid } ?: fail(404, "review_unavailable")
            val replies = table("reviews").filter { it.i("parent") == r.i("id") }
            val paged = page(replies, c.qi("page"), 20) { reviewJson(it, c) }
            return rec("review" to reviewJson(r, c), "replies" to paged["items"], "has_more" to paged["has_more"])
        }
        "eligible" -> {
            val rows = candidates(c.uid).filter { o ->
                val peer = if (o.i("buyer") == c.uid) o.i("seller") else o.i("buyer")
                (c.qi("peer_id") == 0 || peer == c.qi("peer_id")) && (c.qi("listing_id") == 0 || o.i("listing") == c.qi("listing_id"))
            }
            return page(rows, c.qi("page")) { o ->
                val peer = if (o.i("buyer") == c.uid) o.i("seller") else o.i("buyer")
                rec("listing_id" to o.i("listing"), "peer_id" to peer, "order_id" to o.s("id"), "title" to tr(listing(o.i("listing"))?.get("title"), c.lang),
                    "peer" to user(peer)?.s("name"), "image" to "https://market.example/img/listings/${o.i("listing")}-1.jpg")
            }.also { it["can_create"] = rows.isNotEmpty() }
        }
        else -> {
            val sent = c.q("filter") == "sent"
            val all = table("reviews").filter { it.i("parent") == 0 && if (sent) it.i("from") == c.uid else it.i("to") == c.uid && it.i("status") == 1 }
            val rows = all.filter { c.qi("rating") == 0 || it.i("rating") == c.qi("rating") }.sortedByDescending { it.s("date") }
            return page(rows, c.qi("page")) { reviewJson(it, c) }.also {
                it["average"] = all.map { r -> r.i("rating") }.average().takeIf { a -> !a.isNaN() } ?: 0.0
                it["total"] = all.size
                it["histogram"] = (1..5).associate { n -> n.toString() to all.count { r -> r.i("rating") == n } }
                it["can_create"] = candidates(c.uid).isNotEmpty()
            }
        }
    }
}

private fun StandInBackend.reviewAction(c: Call): Rec {
    table("requests").firstOrNull { it.s("id") == c.s("request_id") && it.i("user") == c.uid }?.let { return it.m("answer") }
    val answer: Rec = if (c.action() == "create") {
        val order = candidates(c.uid).firstOrNull { it.s("id") == c.s("order_id") || c.s("order_id").isEmpty() && it.i("listing") == c.i("listing_id") }
        if (order == null) fail(if (table("reviews").any { it.i("from") == c.uid && it.s("order") == c.s("order_id") }) 409 else 403, if (table("reviews").any { it.i("from") == c.uid && it.s("order") == c.s("order_id") }) "already_reviewed" else "not_eligible")
        need(c.i("rating") in 1..5, "rating_required"); need(c.s("text").isNotBlank(), "text_required")
        val peer = if (order.i("buyer") == c.uid) order.i("seller") else order.i("buyer")
        val review = rec("id" to nextId("reviews"), "from" to c.uid, "to" to peer, "rating" to c.i("rating"), "text" to c.s("text").trim().take(4000),
            "date" to stamp(), "listing" to order.i("listing"), "order" to order.s("id"), "status" to 0)
        table("reviews") += review
        rec("outcome" to "moderation", "root_id" to review.i("id"))
    } else {
        val r = find("reviews", c.i("id")) ?: fail(404, "review_unavailable")
        if (c.s("revision") != "r${r.i("revision")}") fail(409, "stale")
        when (c.action()) {
            "reply" -> {
                need(r.i("to") == c.uid && r.i("parent") == 0 && table("reviews").none { it.i("parent") == r.i("id") }, "action_forbidden", 403)
                need(c.s("text").isNotBlank(), "text_required")
                table("reviews") += rec("id" to nextId("reviews"), "from" to c.uid, "to" to r.i("from"), "parent" to r.i("id"), "text" to c.s("text").trim().take(4000), "date" to stamp(), "status" to 1)
                rec("outcome" to "replied", "root_id" to r.i("id"))
            }
            "report" -> {
                need(c.s("reason") in REPORT_REASONS, "reason_required")
                if (r.list("reports").contains(c.uid)) fail(409, "report_exists")
                r.list("reports") += c.uid; r["revision"] = r.i("revision") + 1
                rec("outcome" to "reported", "root_id" to (r.i("parent").takeIf { it > 0 } ?: r.i("id")))
            }
            "delete" -> {
                need(r.i("from") == c.uid, "action_forbidden", 403)
                table("reviews").removeIf { it === r || it.i("parent") == r.i("id") }
                rec("outcome" to "deleted", "root_id" to r.i("parent"))
            }
            else -> fail(422, "invalid_input")
        }
    }
    table("requests") += rec("id" to c.s("request_id"), "user" to c.uid, "answer" to answer)
    return answer
}

// ---- conversations shared with chat --------------------------------------------------------

/** The personal conversation of [buyer] and [seller] about [listing], created when missing. */
internal fun StandInBackend.conversationFor(buyer: Int, seller: Int, listing: Int): Rec =
    table("conversations").firstOrNull { it.i("buyer") == buyer && it.i("seller") == seller && it.i("listing") == listing && it.s("kind") == "personal" }
        ?: rec("id" to nextId("conversations"), "kind" to "personal", "buyer" to buyer, "seller" to seller, "listing" to listing,
            "pinned" to mutableListOf<Any>(), "archived" to mutableListOf<Any>(), "unread_for" to mutableListOf<Any>(), "messages" to mutableListOf<Rec>()).also { table("conversations") += it; listing(listing)?.let { l -> l["contacts"] = l.i("contacts") + 1 } }

/** Stores a message from [from] (0 = support); a new message brings the chat back from the archive. */
internal fun StandInBackend.addMessage(conversation: Rec, from: Int, text: Any, assets: List<Any?> = emptyList(), agreement: Boolean = false): Rec {
    val id = (table("conversations").flatMap { it.recs("messages") }.maxOfOrNull { it.i("id") } ?: 0) + 1
    val message = rec("id" to id, "from" to from, "text" to text, "created" to stamp(), "assets" to assets, "agreement" to agreement)
    conversation.recs("messages") += message
    conversation.list("archived").clear()
    conversation.m("read")[from.toString()] = id
    return message
}
