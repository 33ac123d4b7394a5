package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

// Edits the promotion draft while one is open; otherwise lists products, drafts, and open and past promotions.
@Composable fun ShopPromotionsFields(session: ShopSession, s: ShopState, data: JSONObject, language: String) {
  // The translation lookup is remembered per language, so it is rebuilt only when the language
  // changes.
  val t = remember(language) { { key: String -> ShopCopy.text(language, key) } }
  val confirm = remember { mutableStateOf(false) }
  Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
    if (s.dirty) {
      val draft = JSONObject(s.draft)
      ShopField(t("title"), draft.optString("title"), !s.busy, 80) { session.field("title", it) }
      Text(t("product") + ": " + draft.optString("product_title"))
      Text(t("reference") + ": " + draft.optString("reference") + " " + draft.optString("currency"))
      // The price may use a comma as the decimal separator. The publish check reads "4,50" as 4.5,
      // but it parses the reference without that swap.
      ShopField(t("promo_price"), draft.optString("price"), !s.busy, 20) { session.field("price", it) }
      listOf("start", "end").forEach { key ->
        val raw = draft.optString(key)
        val day = raw.substringBefore('T')
        // A value without 'T' is taken as a whole day with 09:00 as the time.
        val time = raw.substringAfter('T', "09:00")
        // Each picker rebuilds the full "dayTtime" value and keeps the other half unchanged.
        ShopDate(if (key == "start") t("from") else t("until"), day, !s.busy) { session.field(key, "$it" + "T" + time) }
        ShopTime(if (key == "start") t("from") else t("until"), time, !s.busy) { session.field(key, day + "T$it") }
      }
      // Start and end are picked against this device zone, while the listing below labels times
      // UTC.
      Text(ZoneId.systemDefault().id, style = MaterialTheme.typography.labelSmall)
      // The promotion price must be positive and below the reference price.
      Button({ confirm.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = !s.busy && draft.optString("title").isNotBlank() && (draft.optString("price").replace(',', '.').toDoubleOrNull()?.let { it > 0.0 && it < (draft.optString("reference").toDoubleOrNull() ?: 0.0) } ?: false)) { Text(t("publish_promo")) }
      // Publishing goes through this dialog, which shows the title, reference → price, and the
      // period.
      if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false },
        confirmButton = { TextButton({
        // The save comes first, then a validate with submit=1. Its returned data replaces the
        // draft, and dirty stays true, so this editor remains open.
        confirm.value = false; session.action("promotion_save", mapOf("data" to ShopApi.object1(s.state)), t("published")); session.action("shop_promo_validate", mapOf("submit" to "1")) { next -> session.run { copy(draft = next.optJSONObject("data")?.toString() ?: "{}", dirty = true) } } }) { Text(t("publish_promo")) } },
        dismissButton = { TextButton({ confirm.value = false }) { Text(t("cancel")) } },
        title = { Text(t("confirm")) },
        text = { Text(draft.optString("title") + "\n" + draft.optString("reference") + " → " + draft.optString("price") + " " + draft.optString("currency") + "\n" + draft.optString("start") + " – " + draft.optString("end")) })
      // A draft can be saved with only a title; the price check applies to publishing alone.
      OutlinedButton({ session.action("promotion_draft_save", mapOf("data" to ShopApi.object1(s.state)), t("saved")) }, modifier = Modifier.fillMaxWidth(), enabled = !s.busy && draft.optString("title").isNotBlank()) { Text(t("save_promo_draft")) }
      TextButton(session::discard, enabled = !s.busy) { Text(t("discard")) }
    } else {
      // The search box is seeded once from the last loaded q and is not reset when the query
      // changes.
      val query = remember { mutableStateOf(s.query["q"] ?: "") }
      ShopField(t("search"), query.value, !s.busy, 100) { query.value = it }
      // Only q is sent, without the product or history page.
      OutlinedButton({ session.load("promotions", mapOf("q" to query.value)) }, enabled = !s.busy) { Text(t("search")) }
      val products = data.optJSONObject("products") ?: JSONObject()
      products.objects("rows").forEach { row ->
        ShopPanel { Text(row.optString("title")); Text(row.optString("price") + " " + row.optString("currency_code"))
          // Each row's button is also disabled while that row reports busy.
          OutlinedButton({ session.action("promotion_draft_create", mapOf("product_id" to row.optInt("product_id")), t("generated"), "promotions") }, enabled = !s.busy && !row.optBoolean("busy")) { Text(t("publish_promo")) }
        }
      }
      // Product paging carries q and the current history page, so both lists page independently. A
      // missing "pages" reads as 0, which hides "more".
      Row { val page = products.optInt("page", 1)
        if (page > 1) TextButton({ session.load("promotions", mapOf("q" to (s.query["q"] ?: ""), "page" to page - 1, "history_page" to (s.query["history_page"]?.toIntOrNull() ?: 1))) }, enabled = !s.busy) { Text(t("back")) }
        if (page < (products.optInt("pages"))) TextButton({ session.load("promotions", mapOf("q" to (s.query["q"] ?: ""), "page" to page + 1, "history_page" to (s.query["history_page"]?.toIntOrNull() ?: 1))) }, enabled = !s.busy) { Text(t("more")) }
      }
      for (draft in data.objects("drafts")) ShopPanel {
        Text(draft.optString("title"), style = MaterialTheme.typography.titleMedium); Text(t("draft"))
        val product = draft.optJSONObject("product"); Text(product?.optString("title") ?: "")
        Row { TextButton({ if (product != null) session.load("promotion_edit", mapOf("id" to product.optInt("id"))) }, enabled = !s.busy && product != null) { Text(t("edit")) }
          // The dialog state is keyed by the draft id, so each row keeps its own flag.
          val confirm = remember(draft.optString("id")) { mutableStateOf(false) }
          TextButton({ confirm.value = true }, enabled = !s.busy) { Text(t("remove")) }
          if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false }, confirmButton = { TextButton({ confirm.value = false; session.action("promotion_draft_delete", mapOf("id" to draft.optInt("id")), t("deleted"), "promotions") }) { Text(t("confirm")) } }, dismissButton = { TextButton({ confirm.value = false }) { Text(t("cancel")) } }, title = { Text(t("remove")) }, text = { Text(draft.optString("title")) })
        }
      }
      (data.objects("open") + data.objects("history")).forEach { promo ->
        ShopPanel {
          Text(promo.optString("title"), style = MaterialTheme.typography.titleMedium)
          Text(promo.optString("product_title"))
          // The state is shown through the copy table, so every state value needs a copy key.
          Text(promo.optString("promo_price") + " " + promo.optString("currency") + " · " + t(promo.optString("state")))
          Text(promo.optString("starts_at") + " – " + promo.optString("ends_at") + " UTC")
          // Cancelling is offered only when an active ad id is present; a missing id reads as 0.
          if (promo.optInt("active_ad_id") > 0) {
            val confirm = remember(promo.optInt("id")) { mutableStateOf(false) }
            TextButton({ confirm.value = true }, enabled = !s.busy) { Text(t("cancel")) }
            if (confirm.value) AlertDialog(onDismissRequest = { confirm.value = false }, confirmButton = { TextButton({ confirm.value = false; session.action("promotion_cancel", mapOf("id" to promo.optInt("id")), t("cancelled"), "promotions") }) { Text(t("confirm")) } }, dismissButton = { TextButton({ confirm.value = false }) { Text(t("back")) } }, title = { Text(t("cancel_promo")) }, text = { Text(promo.optString("title")) })
          }
        }
      }
      val historyPage = data.optInt("history_page", 1)
      // History paging keeps the current product page.
      Row { if (historyPage > 1) TextButton({ session.load("promotions", mapOf("page" to (s.query["page"]?.toIntOrNull() ?: 1), "history_page" to historyPage - 1)) }, enabled = !s.busy) { Text(t("back")) }
        if (historyPage < data.optInt("history_pages")) TextButton({ session.load("promotions", mapOf("page" to (s.query["page"]?.toIntOrNull() ?: 1), "history_page" to historyPage + 1)) }, enabled = !s.busy) { Text(t("more")) }
      }
    }
  }
}

/**
 * Every edit reloads the view with action=preview and the whole form. The edited field takes the
 * new value, and the rest come from the form.
 */
@Composable fun ShopCampaignFields(session: ShopSession, s: ShopState, data: JSONObject, language: String) {
  val t = remember(language) { { key: String -> ShopCopy.text(language, key) } }
  val form = data.optJSONObject("form") ?: JSONObject(); Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // When another field changes, ad_ids keeps only the form ids also present in "available", in
    // that list's order. For example, form [3,7] with available 7,3,9 gives "7,3".
    listOf("name", "starts_at", "ends_at", "ad_ids").forEach { name -> ShopField(t(name), when (val value=form.opt(name)) { is JSONArray -> (0 until value.length()).joinToString(",") { i -> value.optString(i) }; else -> value?.toString().orEmpty() }, !s.busy) { v -> session.load("main", mapOf("view" to "campaign_edit", "id" to s.query["id"], "tab" to "profile", "action" to "preview", "name" to (if(name=="name")v else form.optString("name")), "starts_at" to (if(name=="starts_at")v else form.optString("starts_at")), "ends_at" to (if(name=="ends_at")v else form.optString("ends_at")), "ad_ids" to (if(name=="ad_ids")v else data.objects("available").filter{c->val ids=form.optJSONArray("ad_ids");(0 until (ids?.length()?:0)).any{i->ids?.optInt(i)==c.optInt("id")}}.joinToString(","){it.optInt("id").toString()}))) } }
    // The toggle keeps the existing order, so clicking 9 on [3,7] gives "3,7,9", and clicking 3
    // gives "7".
    data.objects("available").forEach { c -> val ids = form.optJSONArray("ad_ids"); val checked = (0 until (ids?.length() ?: 0)).any { i -> ids?.optInt(i) == c.optInt("id") }; OutlinedButton({ val next = linkedSetOf<String>(); for(i in 0 until (ids?.length() ?: 0)) next.add(ids?.optInt(i).toString()); if(checked) next.remove(c.optInt("id").toString()) else next.add(c.optInt("id").toString()); session.load("main", mapOf("view" to "campaign_edit", "id" to s.query["id"], "tab" to "profile", "action" to "preview", "name" to form.optString("name"), "starts_at" to form.optString("starts_at"), "ends_at" to form.optString("ends_at"), "ad_ids" to next.joinToString(","))) }) { Text((if(checked) "☑ " else "☐ ") + c.optString("title") + " · " + c.optString("product_title") + " · " + c.optString("promo_price") + " " + c.optString("currency")) } }
    Button({ session.action("campaign_save", mapOf("form" to ShopApi.object1(s.state)), t("saved"), "campaigns") }, enabled = !s.busy) { Text(t("confirm")) }
  }
}

@Composable fun ShopApiFields(session: ShopSession, data: JSONObject) {
  // Every "%s" in the text is replaced with the card count, which is 0 when missing.
  Column { Text(ShopCopy.text(session.language, "api_summary").replace("%s", data.optInt("cards").toString())) }
}
