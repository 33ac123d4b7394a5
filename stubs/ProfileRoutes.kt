// Stand-in for the app's backend server, which we don't have: the profile calls (workspace,
// server-driven sections and their actions incl. password change, contact settings with codes,
// locations, device sessions, avatar upload).
package ee.renteren.stubs

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

internal fun StandInBackend.profileRoutes() {
    get("account/workspace", auth = true) { c ->
        val u = c.user
        rec("entries" to table("workspace").map { e ->
                rec("id" to e.s("id"), "title" to tr(db.m("titles")[e.s("id")], c.lang), "group" to e.s("group"), "mode" to e.s("mode"), "url" to "https://market.example/profile/${e.s("id")}")
            },
            "groups" to db.m("groups").mapValues { tr(it.value, c.lang) },
            "public_url" to "https://market.example/seller/${u.i("id")}",
            "balance" to u["balance"]?.let { money(cents(it)) },
            "recent_ads" to table("listings").filter { it.i("seller") == u.i("id") && it.status() == 1 }.sortedByDescending { it.s("published") }.take(4).map { listingJson(it, c.lang) })
    }
    get("account/section", auth = true) { c -> sectionPage(c, c.q("section")) }
    post("account/action", auth = true) { c -> sectionAction(c) }
    get("account/contacts", auth = true) { c -> contacts(c.user) }
    post("account/contacts", auth = true) { c -> contactAction(c) }
    get("account/locations", auth = true) { c ->
        val q = c.q("q").trim().take(80)
        rec("items" to table("cities").filter { it.s("name").contains(q, true) || region(it).s("name").contains(q, true) }.take(20).map { location(it) })
    }
    get("account/sessions", auth = true) { c ->
        rec("sessions" to table("sessions").filter { it.i("user") == c.uid }.sortedByDescending { it["token"] == c.token }
            .map { rec("id" to it.l("id"), "device" to it.s("device"), "current" to (it["token"] == c.token), "last_seen" to it.s("last_seen")) })
    }
    post("account/sessions/revoke", auth = true) { c ->
        if (!table("sessions").removeIf { it.i("user") == c.uid && it.l("id") == c.s("id").toLongOrNull() }) fail(404, "not_found")
        rec()
    }
    post("account/photo", auth = true) { c ->
        val image = image(c)
        val url = "https://marketplace.example/img/avatars/${c.uid}-${sha256(image.size.toString() + System.nanoTime()).take(12)}.jpg"
        c.user["avatar"] = url
        db.m("images")[url] = image
        rec("url" to url, "avatar" to url, "profile" to profile(c.user))
    }
}

/** The uploaded image of a call (multipart `file`, or a raw image body), checked like a real server would. */
internal fun image(c: Call): ByteArray {
    val data = (c.parts["file"] ?: c.parts.values.firstOrNull { it.filename.isNotEmpty() })?.data ?: fail(422, "invalid_image")
    val jpeg = data.size > 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte()
    val png = data.size > 8 && data[1] == 'P'.code.toByte() && data[2] == 'N'.code.toByte()
    val webp = data.size > 12 && String(data, 8, 4, Charsets.ISO_8859_1) == "WEBP"
    need((jpeg || png || webp) && data.size <= 5 * 1024 * 1024, "invalid_image")
    return data
}

private fun StandInBackend.region(city: Rec) = find("regions", city.i("region")) ?: rec()
private fun StandInBackend.location(city: Rec) = rec("id" to city.i("id"), "region_id" to city.i("region"), "name" to city.s("name"), "region" to region(city).s("name"))

private fun StandInBackend.sectionPage(c: Call, name: String): Rec {
    val def = db.m("sections").opt(name) ?: fail(404, "section_unavailable")
    val values = c.user.m("values")
    val fields = def.recs("fields").map { f ->
        val value = values[f.s("key")]
        rec("key" to f.s("key"), "label" to tr(f["label"], c.lang), "type" to f.s("type"),
            "value" to if (f.s("type") == "switch") value == true else if (f.s("type") == "password") "" else value?.toString().orEmpty(),
            "max" to (f["max"] ?: 120), "options" to f.recs("options").map { rec("value" to it.s("value"), "label" to tr(it["label"], c.lang)) })
    }
    val rows = sectionRows(c.user, def.s("rows_from"), c.lang).map { it + rec("action" to def.s("row_action"), "action_label" to tr(def["row_action_label"], c.lang)) }
    val paged = page(rows, c.qi("page"), 10) { it }
    return rec("section" to name, "title" to tr(def["title"], c.lang), "id" to c.qi("id"), "revision" to c.user.i("revision").toString(),
        "fields" to fields, "rows" to paged["items"], "page" to paged["page"], "has_more" to paged["has_more"], "hint" to tr(def["hint"], c.lang),
        "web_url" to "https://market.example/profile/$name", "parent" to "", "filters" to emptyList<Any>())
}

private fun StandInBackend.sectionRows(u: Rec, from: String, lang: String): List<Rec> = when (from) {
    "notifications" -> u.recs("notifications").map { rec("id" to it.i("id"), "title" to tr(it["title"], lang), "date" to it.s("date")) }
    "wallet" -> listOfNotNull(u["balance"]?.let { rec("id" to u.i("id"), "title" to money(cents(it))) })
    "searches" -> u.recs("searches").map { rec("id" to it.i("id"), "title" to it.s("title"), "detail" to it.s("detail")) }
    "blocked", "subscriptions" -> u.ints(from).mapNotNull { user(it) }.map { p ->
        rec("id" to p.i("id"), "title" to p.s("name"), "detail" to find("cities", p.i("city"))?.s("name").orEmpty(), "date" to p.s("since") + " 00:00:00")
    }
    else -> emptyList()
}

private fun StandInBackend.sectionAction(c: Call): Rec {
    val u = c.user; val name = c.s("section")
    val def = db.m("sections").opt(name) ?: fail(404, "section_unavailable")
    val operation = c.s("operation")
    if (operation.isNotEmpty()) {
        need(operation == def.s("row_action"), "invalid_input")
        val from = def.s("rows_from")
        val removed = if (from == "blocked" || from == "subscriptions") u.list(from).removeIf { (it as? Number)?.toInt() == c.i("id") }
            else u.recs(from).removeIf { it.i("id") == c.i("id") }
        if (!removed) fail(404, "not_found")
        return rec("sign_out" to false)
    }
    if (c.s("revision") != u.i("revision").toString()) fail(409, "conflict")
    val values = u.m("values")
    if (name == "security") {
        need(c.s("current_password") == u.s("password"), "incorrect_password")
        need(c.s("new_password").length in 10..30, "weak_password")
        need(c.s("new_password") == c.s("new_password_confirmation"), "password_mismatch")
        u["password"] = c.s("new_password")
        if (c.b("sign_out_others")) table("sessions").removeIf { it.i("user") == u.i("id") && it["token"] != c.token }
    } else for (f in def.recs("fields")) {
        val key = f.s("key")
        if (!c.body.containsKey(key)) continue
        if (f.s("type") == "switch") { values[key] = c.b(key); continue }
        val text = c.s(key).trim()
        need(text.length <= (f["max"] as? Number ?: 120).toInt(), "invalid_input")
        need(f.recs("options").isEmpty() || f.recs("options").any { it.s("value") == text }, "invalid_input")
        need(key != "name" || text.isNotEmpty(), "invalid_input")
        values[key] = text
        if (key == "name") u["name"] = text
        if (key == "language") u["preferred_language"] = text
    }
    u["revision"] = u.i("revision") + 1
    return rec("sign_out" to false)
}

private fun StandInBackend.contacts(u: Rec) = rec("email" to u.s("email"), "phone" to u.s("phone"), "can_change" to true, "sms_available" to true,
    "revision" to "c${u.i("contact_revision")}", "location" to find("cities", u.i("city"))?.let { location(it) })

private fun StandInBackend.contactAction(c: Call): Rec {
    val u = c.user
    when (c.action()) {
        "location" -> {
            if (c.s("revision") != "c${u.i("contact_revision")}") fail(409, "conflict")
            val city = c.i("city_id")
            need(city == 0 || find("cities", city)?.i("region") == c.i("region_id"), "invalid_location")
            u["city"] = city; u["contact_revision"] = u.i("contact_revision") + 1
            return contacts(u)
        }
        "start" -> {
            val kind = c.s("kind")
            val target = if (kind == "email") c.s("target").trim().lowercase() else "+" + c.s("target").filter { it.isDigit() }
            when (kind) {
                "email" -> need(EMAIL.matches(target), "invalid_email")
                "phone" -> need(target.length in 8..16, "invalid_phone")
                else -> fail(422, "invalid_input")
            }
            need(target != u.s(kind), "unchanged_contact")
            if (table("users").any { it !== u && it.s(kind).equals(target, true) }) fail(409, "contact_unavailable")
            val source = u.s(kind).ifEmpty { u.s("email") }
            val challenge = rec("token" to hex(32), "user" to u.i("id"), "kind" to kind, "source" to source, "target" to target,
                "source_code" to sendCode(source), "target_code" to sendCode(target), "expires" to System.currentTimeMillis() + 600_000)
            table("contact_challenges") += challenge
            return rec("challenge" to challenge.s("token"), "kind" to kind, "expires_in" to 600, "resend_after" to 30, "source" to source, "target" to target)
        }
        "confirm" -> {
            val ch = table("contact_challenges").firstOrNull { it.s("token") == c.s("challenge") && it.i("user") == u.i("id") } ?: fail(422, "code_expired")
            need(System.currentTimeMillis() < ch.l("expires"), "code_expired")
            need(c.s("source_code") == ch.s("source_code") && c.s("target_code") == ch.s("target_code"), "invalid_code")
            table("contact_challenges").remove(ch)
            u[ch.s("kind")] = ch.s("target"); u["contact_revision"] = u.i("contact_revision") + 1
            val session = table("sessions").first { it["token"] == c.token }
            session["token"] = hex(24)
            return rec("token" to session["token"], "profile" to profile(u))
        }
        else -> fail(422, "invalid_input")
    }
}
