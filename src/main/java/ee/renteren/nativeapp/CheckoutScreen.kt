/*
 * Shows a full-screen checkout dialog driven entirely by the state flow of a CheckoutSession. The
 * step value picks the layout: "points" lists pickup points with search and country chips,
 * "review" shows the quote and its fees, and any other value shows the delivery choice and
 * recipient form. The screen only reads state and forwards taps and edits to session methods, so
 * each change comes back as a new state emission that recomposes the screen. Summary, quote and
 * point data are read directly from JSON objects, and small private helpers lay out panels, amount
 * rows and text fields.
 */
package ee.renteren.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(session: CheckoutSession, language: String) {
    // Each emission of the session state recomposes everything below, and collection pauses while
    // the lifecycle is below STARTED.
    val s by session.state.collectAsStateWithLifecycle()
    // When the session is inactive nothing is composed, so the Dialog leaves composition and the
    // status bar effect below is disposed.
    if (!s.active) return
    // The lookup is rebuilt only when language changes, and error values are passed through it as
    // copy keys.
    val t = remember(language) { { key: String -> CheckoutCopy.text(language, key) } }
    // This combined flag disables chips, buttons and fields. The top bar back icon checks only
    // s.busy, and the bottom button checks busy and loading separately.
    val busy = s.busy || s.loading || s.pending
    // Outside taps call session.back, the same as the back key and the top bar icon. Turning off
    // the platform width and system-window fitting lets the dialog fill the screen, with insets
    // handled by imePadding and navigationBarsPadding.
    Dialog(session::back, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        val view = LocalView.current
        // Dark status bar icons while the dialog is shown; the previous setting comes back on dispose.
        DisposableEffect(view) { val ins = (view.parent as? DialogWindowProvider)?.window?.let { w -> WindowCompat.getInsetsController(w, view) }; val saved = ins?.isAppearanceLightStatusBars; ins?.isAppearanceLightStatusBars = true; onDispose { if (saved != null) ins?.isAppearanceLightStatusBars = saved } }
        // System back is routed to the session instead of closing the dialog directly.
        BackHandler(onBack = session::back)
        // The title key comes from the step: "points" gives choose_point, "review" gives review,
        // and anything else gives title.
        Scaffold(
            modifier = Modifier.fillMaxSize().imePadding(),
            topBar = { TopAppBar(title = { Text(t(if (s.step == "points") "choose_point" else if (s.step == "review") "review" else "title"), style = MaterialTheme.typography.titleLarge) }, navigationIcon = { IconButton(onClick = session::back, enabled = !s.busy) { Icon(Icons.Outlined.ArrowBack, t("back")) } }) },
            bottomBar = {
                if (s.step != "points") Surface(shadowElevation = 8.dp) {
                    // The bottom bar is omitted on the points step, where picking a point is the
                    // action.
                    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (s.pending) Text(t("pending"), style = MaterialTheme.typography.bodySmall)
                        // The action follows a fixed priority: pending calls retry, otherwise
                        // review calls submit, otherwise preview runs. For example, on review with
                        // pending true it retries and the label reads check_request. The button
                        // needs either pending or a loaded summary, and while busy a spinner
                        // replaces the icon.
                        Button(
                            onClick = { if (s.pending) session.retry() else if (s.step == "review") session.submit() else session.preview() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("checkout-submit"),
                            enabled = !s.busy && !s.loading && (s.pending || s.summary != null)
                        ) { if (s.busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Icon(if (s.step == "review") Icons.Outlined.Send else Icons.Outlined.Shield, null); Spacer(Modifier.width(8.dp)); Text(t(if (s.pending) "check_request" else if (s.step == "review") "send" else "preview")) }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background
        ) { padding ->
            LazyColumn(Modifier.fillMaxSize().padding(padding).testTag("checkout-content"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (s.loading) item { CircularProgressIndicator() }
                // The refresh button appears only when nothing has loaded and no request is
                // pending, and it reopens the same s.cartId.
                s.error?.let { error -> item { Text(t(error), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("checkout-error")); if (s.summary == null && !s.pending) TextButton(onClick = { session.open(s.cartId) }, enabled = !s.loading) { Text(t("refresh")) } } }
                if (s.step == "points") {
                    // The field is controlled by s.query, and each keystroke goes to
                    // session.search.
                    item { OutlinedTextField(value = s.query, onValueChange = session::search, label = { Text(t("search_points")) }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, enabled = !s.busy, modifier = Modifier.fillMaxWidth().testTag("checkout-search")) }
                    // Country chips come from the service whose id equals s.service. If no service
                    // matches, no chip row is shown, and each chip's tag carries its country code.
                    s.summary?.let { summary ->
                        summary.objects("services").firstOrNull { it.getInt("id") == s.service }?.let { service ->
                            item { FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { for (index in 0 until service.getJSONArray("countries").length()) { val country = service.getJSONArray("countries").getString(index); RenterenFilterChip(s.country == country, { session.country(country) }, { Text(t(country)) }, modifier = Modifier.testTag("checkout-country-$country")) } } }
                        }
                    }
                    // The empty message waits until loading finishes, so it does not flash during
                    // a fetch.
                    if (!s.loading && s.points.isEmpty()) item { Text(t("points_empty")) }
                    // Point ids are the lazy keys, so they must be unique within s.points.
                    items(s.points, key = { it.getInt("id") }) { point ->
                        val selected = s.point?.optInt("id") == point.getInt("id")
                        // Selection is matched by id, and the selected point's name is shown in
                        // bold.
                        OutlinedButton(onClick = { session.selectPoint(point.getInt("id")) }, enabled = !s.busy, modifier = Modifier.testTag("checkout-point-${point.getInt("id")}")) { Text(point.getString("name"), fontWeight = if (selected) FontWeight.Bold else null) }
                    }
                    // Shown only while s.more is true, and disabled during a load so that only one
                    // request is started per tap.
                    if (s.more) item { TextButton(onClick = { session.loadPoints(true) }, enabled = !s.loading, modifier = Modifier.fillMaxWidth()) { Text(t("more")) } }
                } else {
                    // The summary panel shows quantity × unit price through chatMoney. The seller
                    // line appears only when optString returns a non-blank value.
                    s.summary?.let { summary ->
                        item { Text(t("steps"), color = RenterenDesign.muted, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.height(12.dp)); CheckoutPanel { Text(summary.getString("title"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold); Text("${summary.getInt("quantity")} × ${chatMoney(summary.getLong("unit_cents"), language)}", color = RenterenDesign.muted); summary.optString("seller").takeIf { it.isNotBlank() }?.let { Text(summary.getString("seller"), style = MaterialTheme.typography.bodyMedium) } } }
                    }
                    // The review layout needs a quote. Without a point in the quote, the arrange
                    // text is shown instead, and recipient details appear only for point handover.
                    // Fees run goods, delivery (label from OrderCopy), subtotal from total_cents,
                    // then fee. If review has no quote but a summary exists and nothing is
                    // pending, the form branch is shown instead.
                    if (s.step == "review" && s.quote != null) { val quote = s.quote!!; val fees = quote.getJSONObject("fees"); item { CheckoutPanel { Text(t("delivery"), fontWeight = FontWeight.Bold); quote.optJSONObject("point")?.let { point -> Text(point.optString("service")); Text(point.getString("name")); Text(point.getString("address")) } ?: Text(t("arrange")) } }; if (s.handover == "point") item { CheckoutPanel { Text(t("recipient"), fontWeight = FontWeight.Bold); Text("${s.recipient.name} ${s.recipient.surname}"); Text(s.recipient.phone); Text(s.recipient.email) } }; item { CheckoutPanel { Text(t("fees"), fontWeight = FontWeight.Bold); CheckoutAmount(t("goods"), fees.getLong("goods_cents"), language); CheckoutAmount(OrderCopy.text(language, "delivery"), fees.getLong("delivery_cents"), language); HorizontalDivider(); CheckoutAmount(t("subtotal"), fees.getLong("total_cents"), language); HorizontalDivider(); CheckoutAmount(t("fee"), fees.getLong("fee_cents"), language); Text(t("fee_note"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall) } }; item { Text(t("no_charge"), modifier = Modifier.testTag("checkout-no-charge"), style = MaterialTheme.typography.bodyMedium) } } else if (s.summary != null && !s.pending) {
                        // The point chip exists only when the summary lists services. With none,
                        // only arrange is offered, along with the no_delivery note.
                        item { CheckoutPanel { Text(t("delivery"), fontWeight = FontWeight.Bold); FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { RenterenFilterChip(s.handover == "arrange", { session.handover("arrange") }, { Text(t("arrange")) }, modifier = Modifier.testTag("checkout-arrange"), enabled = !busy); if (s.summary!!.objects("services").isNotEmpty()) RenterenFilterChip(s.handover == "point", { session.handover("point") }, { Text(t("point")) }, modifier = Modifier.testTag("checkout-delivery"), enabled = !busy) }; if (s.summary!!.objects("services").isEmpty()) Text(t("no_delivery"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall) } }
                        // The currently chosen point is shown above one button per service, and
                        // each button passes that service's id to chooseService.
                        if (s.handover == "point") item { CheckoutPanel { Text(t("choose_point"), fontWeight = FontWeight.Bold); s.point?.let { Text(it.getString("name"), color = RenterenDesign.action); Text(it.getString("address")) }; s.summary!!.objects("services").forEach { service -> OutlinedButton(onClick = { session.chooseService(service.getInt("id")) }, modifier = Modifier.fillMaxWidth().testTag("checkout-service-${service.getInt("id")}"), enabled = !busy) { Icon(Icons.Outlined.LocalShipping, null); Spacer(Modifier.width(8.dp)); Text(service.getString("name")) } } } }
                        item { Text(t("recipient"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
                        // Each field copies the current recipient with one property changed and
                        // hands the whole object to the session.
                        item { CheckoutField(s.recipient.name, { session.recipient(s.recipient.copy(name = it)) }, t("name"), "name", !busy) }
                        item { CheckoutField(s.recipient.surname, { session.recipient(s.recipient.copy(surname = it)) }, t("surname"), "surname", !busy) }
                        item { CheckoutField(s.recipient.phone, { session.recipient(s.recipient.copy(phone = it)) }, t("phone"), "phone", !busy, KeyboardType.Phone) }
                        item { CheckoutField(s.recipient.email, { session.recipient(s.recipient.copy(email = it)) }, t("email"), "email", !busy, KeyboardType.Email) }
                        // The checkbox passes its new value straight to session.remember, and the
                        // privacy note is shown under it.
                        item { Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(s.remember, session::remember, Modifier.testTag("checkout-remember"), enabled = !busy); Text(t("remember"), Modifier.weight(1f)) }; Text(t("privacy"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}

/**
 * Holds content in a full-width outlined card with 16dp padding and 10dp between children.
 */
@Composable private fun CheckoutPanel(content: @Composable ColumnScope.() -> Unit) { OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content) } }

/**
 * The label takes the remaining width so the formatted amount stays aligned at the right edge.
 */
@Composable private fun CheckoutAmount(label: String, cents: Long, language: String) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { Text(label, modifier = Modifier.weight(1f)); Text(chatMoney(cents, language), fontWeight = FontWeight.SemiBold) } }

/**
 * Pressing Done hides the soft keyboard and clears focus instead of moving to the next field. The
 * test tag is the given tag prefixed with "checkout-".
 */
@Composable private fun CheckoutField(value: String, change: (String) -> Unit, label: String, tag: String, enabled: Boolean, keyboardType: KeyboardType = KeyboardType.Text) { val keyboard = LocalSoftwareKeyboardController.current; val focus = LocalFocusManager.current; OutlinedTextField(value, change, Modifier.fillMaxWidth().testTag("checkout-$tag"), enabled = enabled, label = { Text(label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { keyboard?.hide(); focus.clearFocus() })) }
