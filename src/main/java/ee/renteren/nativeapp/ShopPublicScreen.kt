/*
 * Renders a shop's public page, or a list of shops when id is 0, and pages through the JSON that
 * load returns. Each fetch is built from saved state: section, committed query, category, page and
 * the before cursor. A LaunchedEffect keyed on those values fetches again whenever any of them
 * changes. A second effect loads subscription preferences once the dialog is open and the user is
 * signed in. The dialog's save button sends the edited preferences back through the same
 * subscription call.
 */
package ee.renteren.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * load receives the shop id and a string query map. subscription is called with null to read the
 * current preferences and with a JSONObject to save them, and both calls take the same shop_id and
 * section map.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ShopPublicScreen(id: Int, language: String, account: AccountState, modifier: Modifier = Modifier, close: () -> Unit, openShop: (Int) -> Unit, openListing: (Int) -> Unit, favorite: (Int) -> Unit, login: () -> Unit, subscription: suspend (JSONObject?, Map<String, String>) -> JSONObject, load: suspend (Int, Map<String, String>) -> JSONObject) {
    // a is passed on to ListingCard, so listing text uses account copy while the rest of the
    // screen uses shop copy.
    val t = { key: String -> ShopCopy.text(language, key) }
    val a = { key: String -> AccountCopy.text(language, key) }
    // These values are keyed on id, so opening another shop resets them to their defaults, while
    // they still survive configuration changes.
    var section by rememberSaveable(id) { mutableStateOf("catalogue") }
    // search holds the text being typed and q holds the committed query, so only pressing the
    // search button triggers a reload.
    var search by rememberSaveable(id) { mutableStateOf("") }
    var q by rememberSaveable(id) { mutableStateOf("") }
    var category by rememberSaveable(id) { mutableIntStateOf(0) }
    var page by rememberSaveable(id) { mutableIntStateOf(1) }
    // before is an event id cursor for the channel section, and 0 means no cursor.
    var before by rememberSaveable(id) { mutableIntStateOf(0) }
    // data is not saveable, so after recreation it starts empty until the first effect run fills
    // it.
    var data by remember(id) { mutableStateOf(JSONObject()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // retry exists only as an effect key, and incrementing it reruns the fetch with unchanged
    // parameters.
    var retry by remember { mutableIntStateOf(0) }
    var subscribe by remember { mutableStateOf(false) }
    var prefs by remember { mutableStateOf<JSONObject?>(null) }
    var subBusy by remember { mutableStateOf(false) }
    var subError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // For example, page 2, category 3 and before 0 produce section, q, category "3" and page "2",
    // with before left out. Cancellation is rethrown so a run dropped by a key change is never
    // shown as an error. Other failures store the ApiException code, or "network", which is later
    // used as a copy key.
    LaunchedEffect(id, section, q, category, page, before, retry, language) { busy = true; error = null; try { data = load(id, mapOf("section" to section, "q" to q, "category" to "$category", "page" to "$page") + (if (before > 0) mapOf("before" to "$before") else emptyMap())) } catch (e: CancellationException) { throw e } catch (e: Exception) { error = if (e is ApiException) e.code else "network" } finally { busy = false } }
    // Nothing loads until both conditions hold, so a user who signs in while the dialog is
    // requested gets a fetch at that moment.
    LaunchedEffect(subscribe, account.signedIn) { if (subscribe && account.signedIn) { subBusy = true; subError = null; try { prefs = subscription(null, mapOf("shop_id" to "$id", "section" to "subscription")) } catch (e: CancellationException) { throw e } catch (e: Exception) { subError = if (e is ApiException) e.code else "network" } finally { subBusy = false } } }
	// Back closes the dialog first and leaves the screen only when no dialog is open.
	BackHandler { if (subscribe) subscribe = false else close() }
    // Dismissing is ignored while a load or save runs. Save closes the dialog only after the call
    // succeeds, and a failure keeps the dialog open with the error shown.
    if (subscribe) AlertDialog(onDismissRequest = { if (!subBusy) subscribe = false }, title = { Text(t("subscription")) }, text = { Column {
        if (subBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        subError?.let { Text(t(it), color = MaterialTheme.colorScheme.error) }
        // The JSON keys are mapped onto copy keys, so enabled uses the subscription label, and
        // each toggle stores 1 or 0.
        prefs?.let { current -> listOf("enabled", "promos", "events", "email").forEach { key -> EditorToggle(t(when (key) { "enabled" -> "subscription"; "promos" -> "promotions"; "email" -> "email_consent"; else -> key }), current.optInt(key) == 1, !subBusy) { value -> prefs = current.copyJson().put(key, if (value) 1 else 0) } } }
    } }, confirmButton = { TextButton({ prefs?.let { p -> subBusy = true; subError = null; scope.launch { try { subscription(p, mapOf("shop_id" to "$id", "section" to "subscription")); subscribe = false } catch (e: CancellationException) { throw e } catch (e: Exception) { subError = if (e is ApiException) e.code else "network" } finally { subBusy = false } } } }, enabled = !subBusy && prefs != null) { Text(t("save")) } }, dismissButton = { TextButton({ subscribe = false }, enabled = !subBusy) { Text(t("cancel")) } })
    // Until the shop loads, its title is an empty string.
    Scaffold(modifier = modifier, topBar = { TopAppBar(title = { Text(if (id == 0) t("shops") else data.optJSONObject("shop")?.let { shop -> shop.optString("title") } ?: "", maxLines = 2) }, navigationIcon = { IconButton(close) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("back")) } }) }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize().testTag("shop-public"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The bar is added above the content, so the previous data stays visible during a
            // reload.
            if (busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // An error replaces all content below the progress bar, including the pager row.
            if (error != null) item { ShopPanel { Text(t(error!!)); OutlinedButton({ retry++ }) { Text(t("retry")) } } } else {
                // A missing shop object becomes an empty one, so the opt calls below return their
                // defaults.
                val shop = data.optJSONObject("shop") ?: JSONObject()
                if (id > 0) {
                    // The rating uses one decimal in the screen language's locale, so 3.96 shows
                    // as 4.0. Open or closed appears only for the weekly and always hour modes.
                    item { ShopPanel { AsyncImage(shop.optString("image"), null, Modifier.size(56.dp), painterResource(R.drawable.brand_mark), painterResource(R.drawable.brand_mark)); Text(shop.optString("title"), style = MaterialTheme.typography.headlineSmall); Text("★ ${"%.1f".format(Locale.forLanguageTag(language), shop.optDouble("rating", 0.0))} · ${shop.optInt("reviews")} ${t("reviews")}"); if (shop.optJSONObject("hours")?.optString("mode") in listOf("weekly", "always")) Text(t(if (shop.optJSONObject("today")?.optBoolean("open") == true) "open_now" else "closed_now")) } }
                    // Switching section resets the page to 1 and clears the cursor, so the new
                    // section always starts from its first page.
                    item { LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(listOf("catalogue", "about", "hours", "reviews", "channel")) { item -> FilterChip(section == item, { section = item; page = 1; before = 0 }, { Text(if (item == "reviews") CatalogFeatureCopy.text(language, item) else t(item)) }) } } }
                }
                if (id == 0 || section == "catalogue") {
                    // Committing a search resets the page to 1 but keeps the selected category.
                    item { ShopField(t("search"), search, tag = "shop-search") { search = it }; TextButton({ q = search; page = 1 }) { Text(t("search")) } }
                    if (id == 0) items(data.objects("items")) { item ->
                        ShopPanel { AsyncImage(item.optString("image"), null, Modifier.size(56.dp), painterResource(R.drawable.brand_mark), painterResource(R.drawable.brand_mark)); Text(item.optString("title"), style = MaterialTheme.typography.headlineSmall); item.optString("description").takeIf { it.isNotBlank() }?.let { Text(it) }; Text("★ ${"%.1f".format(Locale.forLanguageTag(language), item.optDouble("rating", 0.0))} · ${item.optInt("reviews")} ${t("reviews")}"); Button({ openShop(item.getInt("id")) }) { Text(t("open")) } } }
                    else {
                        // The picker appears only when categories exist, and "0" stands for all.
                        // Choosing a category returns to page 1.
                        if (data.objects("categories").isNotEmpty()) item { EditorChoice(t("category"), "$category", listOf("0" to t("all")) + data.objects("categories").map { it.getInt("id").toString() to it.optString("name") }, !busy) { category = it.toInt(); page = 1 } }
                        // Listings are grouped in pairs, so 5 items give rows of 2, 2 and 1. The
                        // single card gets a spacer so it keeps half the width.
                        items(data.objects("items").map { CatalogRepository.parseListing(it) }.chunked(2)) { result -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { result.forEach { item -> ListingCard(item, a, Modifier.weight(1f), { openListing(item.id) }, favorite, account.signedIn) }; if (result.size == 1) Spacer(Modifier.weight(1f)) } }
                    }
                }
                if (id > 0) when (section) {
                    "about" -> { items(shop.strings("banners")) { AsyncImage(it, null, Modifier.fillMaxWidth()) }; item { Text(shop.optString("description")); val contacts = shop.optJSONObject("contacts") ?: JSONObject(); listOf("phone", "address").forEach { key -> if (contacts.optString(key).isNotBlank()) Text("${t(key)}: ${contacts.getString(key)}") } }; items(shop.objects("pages")) { ShopPanel { Text(it.optString("title"), style = MaterialTheme.typography.headlineSmall); Text(it.optString("content")) } } }
                    "hours" -> item { ShopPanel { ShopHoursRead(shop.optJSONObject("hours") ?: JSONObject(), language) } }
                    "channel" -> {
                        // The button is hidden only when the signed-in profile's id equals
                        // owner_id. Signed-out users are sent to login instead of the dialog.
                        if (account.profile?.let { shop.optInt("owner_id") == it.id } != true) item { OutlinedButton({ if (account.signedIn) subscribe = true else login() }) { Text(t("subscription")) } }
                        items(data.objects("events")) { item -> ShopPanel { Text(item.optString("title"), style = MaterialTheme.typography.headlineSmall); Text(item.optString("description")); item.optString("starts_at").takeIf { it.isNotBlank() }?.let { Text(it) } } }
                        // The empty message waits until loading stops, so it does not flash during
                        // a fetch.
                        if (data.objects("events").isEmpty() && !busy) item { Text(t("empty")) }
                    }
                    "reviews" -> { items(data.objects("reviews")) { item -> ShopPanel { Text("★".repeat(item.optInt("rating", 5).coerceIn(1, 5))); Text(item.optString("buyer_name"), fontWeight = FontWeight.SemiBold); Text(item.optString("comment")) } }; if (data.objects("reviews").isEmpty() && !busy) item { Text(t("empty")) } }
                }
                // More is shown when the response sets has_more. In the channel section it sets
                // the cursor to the smallest event id, so ids 40, 37 and 35 give before=35.
                // Elsewhere it increments the page. Back lowers the page, with 1 as the floor, and
                // clears the cursor, so in channel it returns to the newest events.
                item { Row { if (page > 1 || before > 0) TextButton({ page = maxOf(page - 1, 1); before = 0 }, enabled = !busy) { Text(t("back")) }; if (data.optBoolean("has_more")) TextButton({ if (section == "channel") { before = data.objects("events").minOf { it.getInt("id") } } else page++ }, enabled = !busy) { Text(t("more")) } } }
            }
        }
    }
}
