package ee.renteren.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Both setters store date + "T" + time; only the parameter order differs, so check the call order
 * when swapping them.
 */
private fun setFieldDateWithTime(session: ShopSession, key: String, time: String, date: String) =
    session.field(key, date + "T" + time)

private fun setFieldTimeWithDate(session: ShopSession, key: String, date: String, time: String) =
    session.field(key, date + "T" + time)

// Copies the form data, converting start and end from local time to UTC.
private fun buildPublishValues(data: JSONObject, source: JSONObject) = copyJson(data).apply {
    // These two keys are added to the form by the edit helpers but are left out of the submitted
    // values.
    remove("product_title")
    remove("currency")
    // Each value must parse as ISO local date-time, or this throws. With the system zone at UTC+2,
    // 10:00 local is sent as 08:00.
    listOf("start", "end").forEach {
        put(
            it,
            LocalDateTime.parse(data.getString(it)).atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
        )
    }
    // A source without revision sends 0.
    put("revision", source.optInt("revision"))
    put("mode", "price")
    put("theme", "cyan")
    put("confirmed", "1")
}

private fun publishPromotion(
    session: ShopSession,
    shop: ShopState,
    confirm: MutableState<Boolean>,
    data: JSONObject,
    source: JSONObject
) {
    // The confirmation flag is cleared before submitting, so the dialog closes whatever the
    // outcome.
    confirm.value = false
    session.submit(
        JSONObject().put("action", "promotion").put("shop_id", shop.shopId)
            .put("operation", "publish").put("values", buildPublishValues(data, source))
    )
}

private fun draftPromotion(
    session: ShopSession,
    shop: ShopState,
    data: JSONObject,
    source: JSONObject
) = session.submit(
    JSONObject().put("action", "promotion").put("shop_id", shop.shopId)
        .put("operation", "draft").put("values", buildPublishValues(data, source))
)

private fun loadWithQuery(session: ShopSession, shop: ShopState, query: MutableState<String>) =
    session.load(shop.shopId, "promotions", mapOf("q" to query.value))

private fun createPromotionDraft(session: ShopSession, product: JSONObject) {
    // Start is two minutes from now and end seven days from now, both local. The title is capped
    // at 80 characters while product_title keeps it whole. A missing id or minimum throws.
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    session.edit(
        JSONObject().put("title", product.optString("title").take(80)).put("product_title", product.optString("title"))
            .put("currency", product.optString("currency_code")).put("ad", product.getInt("id"))
            .put("reference", product.getString("minimum")).put("price", "")
            .put("start", LocalDateTime.now().plusMinutes(2).format(formatter))
            .put("end", LocalDateTime.now().plusDays(7).format(formatter))
            .put("request", UUID.randomUUID().toString())
    )
}

private fun loadPreviousPage(session: ShopSession, shop: ShopState, page: Int) =
    session.load(shop.shopId, "promotions", shop.query + ("products_page" to (page - 1).toString()))

private fun loadNextPage(session: ShopSession, shop: ShopState, page: Int) =
    session.load(shop.shopId, "promotions", shop.query + ("products_page" to (page + 1).toString()))

private fun editDraftPromotion(
    draft: JSONObject,
    product: JSONObject?,
    session: ShopSession,
    dates: RowScope
) {
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    // Reference falls back to the product price, then to 0.0.
    val reference = draft.optString("reference").toDoubleOrNull()
        ?: product?.optString("price")?.toDoubleOrNull()
        ?: 0.0
    // A comma decimal separator is accepted, so "2,5" reads as 2.5.
    val amount = draft.optString("amount").replace(',', '.').toDoubleOrNull() ?: 0.0
    // With reference 20 and amount 15, percent gives "17.00" and amount gives "5.00". Locale.ROOT
    // keeps the dot separator.
    val price = when (draft.optString("mode")) {
        "percent" -> String.format(Locale.ROOT, "%.2f", reference * (1 - amount / 100))
        "amount" -> String.format(Locale.ROOT, "%.2f", reference - amount)
        else -> draft.optString("price")
    }

    // Converts a stored UTC time to local time, or falls back to a time shortly from now.
    fun local(key: String, fallback: Long): String = runCatching {
        // A missing or unparsable value falls back to now plus two minutes, plus the given number
        // of days.
        LocalDateTime.parse(draft.getString(key)).atZone(ZoneOffset.UTC)
            .withZoneSameInstant(ZoneId.systemDefault()).format(formatter)
    }.getOrElse { LocalDateTime.now().plusMinutes(2).plusDays(fallback).format(formatter) }

    session.edit(
        JSONObject().put("draft_id", draft.getString("id")).put("title", draft.optString("title"))
            .put("product_title", product?.optString("title") ?: "")
            .put("currency", product?.optString("currency_code") ?: "")
            .put("ad", draft.optInt("ad")).put("reference", reference.toString())
            .put("price", price)
            .put("start", local("start", 0))
            .put("end", local("end", 7))
            .put("request", UUID.randomUUID().toString())
    )
}

private fun removeDraft(
    session: ShopSession,
    shop: ShopState,
    draft: JSONObject,
    source: JSONObject,
    removing: MutableState<Boolean>
) {
    // The flag is cleared before submitting, so the prompt closes at once.
    removing.value = false
    session.submit(
        JSONObject().put("action", "promotion").put("shop_id", shop.shopId)
            .put("operation", "remove").put(
            "values",
            JSONObject().put("draft_id", draft.getString("id")).put("revision", source.optInt("revision"))
        )
    )
}

private fun cancelPromotion(
    session: ShopSession,
    shop: ShopState,
    product: JSONObject,
    source: JSONObject,
    cancelling: MutableState<Boolean>
) {
    cancelling.value = false
    session.submit(
        JSONObject().put("action", "promotion").put("shop_id", shop.shopId)
            .put("operation", "cancel").put(
            "values",
            JSONObject().put("id", product.getInt("id")).put("revision", source.optInt("revision"))
        )
    )
}

private fun loadPreviousGenericPage(session: ShopSession, shop: ShopState, page: Int) =
    session.load(shop.shopId, "promotions", shop.query + ("page" to (page - 1).toString()))

private fun loadNextGenericPage(session: ShopSession, shop: ShopState, page: Int) =
    session.load(shop.shopId, "promotions", shop.query + ("page" to (page + 1).toString()))
