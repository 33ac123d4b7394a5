/*
 * Shows a per-listing overflow button and a modal bottom sheet of actions for one listing: share,
 * copy link, QR code, seller profile, edit, hide, report and contacts. The button does not open
 * the sheet itself; it calls whatever handler is provided through LocalListingMenu. Inside the
 * sheet, a saveable string picks the screen, and every network call goes through a local run
 * helper. That helper lets only one job run at a time, drives the busy flag and turns failures
 * into a translation key that is shown as the error text. Network access comes in through the
 * request and hide suspend parameters, so the sheet never sees the transport.
 */
package ee.renteren.nativeapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import ee.renteren.shared.Listing
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * The default handler does nothing, so a ListingOverflow with no provider above it draws a button
 * that has no effect.
 */
val LocalListingMenu = staticCompositionLocalOf<(Listing) -> Unit> { {} }
/**
 * Its default also ignores the Int it receives.
 */
val LocalSellerOpen = staticCompositionLocalOf<(Int) -> Unit> { {} }

@Composable
fun ListingOverflow(item: Listing, t: (String) -> String) {
    val open = LocalListingMenu.current
    // The lambda is keyed on the handler and the listing, so it stays the same object across
    // recompositions and is rebuilt only when one of them changes.
    val click = remember(open, item) { { open(item) } }
    IconButton(onClick = click, modifier = Modifier.size(48.dp)
        .testTag("listing-menu-${item.id}")) {
        Icon(Icons.Outlined.MoreHoriz, t("listing_actions"), tint = RenterenDesign.muted)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListingActionsSheet(
    item: Listing, language: String, signedIn: Boolean, own: Boolean,
    close: () -> Unit, login: () -> Unit,
    request: suspend (JSONObject) -> JSONObject,
    hide: suspend (String) -> Unit,
    seller: () -> Unit, edit: () -> Unit,
    initial: String = "menu"
) {
    val t = remember(language) { { key: String -> ParityCopy.text(language, key) } }
    // Keying on item.id keeps the screen across configuration changes but resets it to initial
    // when a different listing is shown.
    var screen by rememberSaveable(item.id) { mutableStateOf(initial) }
    // Unlike screen, these values are held only by remember and are lost on a configuration
    // change.
    var report by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var phone by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The copy-link and QR rows are offered only when this value is non-blank.
    val url = remember(item.url) { safeProfileUrl(item.url) }

    fun run(work: suspend () -> Unit) {
        // A tap that arrives while a job is running is dropped, not queued.
        if (busy) return
        busy = true; error = null
        scope.launch {
            // Cancellation is rethrown, so leaving composition stops the job without showing an
            // error, and finally still clears busy.
            try { work() }
            catch (cancelled: CancellationException) { throw cancelled }
            catch (failure: Exception) {
                // Only two ApiException codes pass through unchanged. Any other failure, or a null
                // code from a non-API exception, becomes "action_error". For example, code
                // "rate_limited" shows t("action_error").
                val code = (failure as? ApiException)?.code
                error = if (code in setOf("contacts_unavailable", "verification_required")) code
                else "action_error"
            } finally { busy = false }
        }
    }
    fun contacts() {
        // A signed-out user gets the sheet closed and the login flow instead of a request.
        if (!signedIn) { close(); login(); return }
        // The screen switches before the request starts, so the progress bar and any error appear
        // on the contacts screen.
        screen = "contacts"
        run {
            val data = request(JSONObject().put("operation", "contacts").put("id", item.id))
            // If the response has no "phone" field, optString gives an empty string and no number
            // or call button is shown.
            phone = data.optString("phone")
        }
    }
    // When the sheet opens straight into contacts, the fetch starts once per value of initial.
    LaunchedEffect(initial) { if (initial == "contacts") contacts() }

    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swiping the sheet away or tapping outside it is ignored while busy, and the close button is
    // disabled as well, so a running job keeps its sheet.
    ModalBottomSheet(onDismissRequest = { if (!busy) close() }, sheetState = sheet,
        containerColor = Color.White) {
        // The height is capped with scrolling, and imePadding keeps the report field above the
        // keyboard.
        Column(Modifier.fillMaxWidth().heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState()).imePadding()
            .padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The "sent" and menu screens both fall through to the generic actions title.
                Text(when (screen) {
                    "report" -> t("report"); "contacts" -> t("contacts")
                    "qr" -> t("qr_title")
                    else -> t("listing_actions")
                }, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold)
                IconButton({ close() }, enabled = !busy) {
                    Icon(Icons.Outlined.Close, t("close"))
                }
            }
            Text(item.title, color = RenterenDesign.muted, maxLines = 2,
                style = MaterialTheme.typography.bodyMedium)
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let {
                // error holds a translation key, not display text.
                Text(t(it), Modifier.testTag("listing-action-error"),
                    color = MaterialTheme.colorScheme.error)
            }
            when (screen) {
                "report" -> {
                    Text(t("report_hint"))
                    // take(1000) enforces the same limit the counter shows.
                    OutlinedTextField(report, {report = it.take(1000)},
                        Modifier.fillMaxWidth().testTag("listing-report-text"),
                        supportingText = { Text("${report.length}/1000") },
                        maxLines = 6, minLines = 3)
                    // On success the text is cleared and the sheet moves to "sent". On failure the
                    // sheet stays here with the text kept and the error shown.
                    Button({ run { request(JSONObject().put("operation", "report")
                        .put("id", item.id).put("text", report))
                        // Sending needs at least five characters after trimming, so "  abc  "
                        // trims to 3 characters and keeps the button disabled.
                        report = ""; screen = "sent" } }, enabled = !busy && report.trim().length >= 5,
                        modifier = Modifier.fillMaxWidth().testTag("listing-report-send")) { Text(t("send_report")) }
                }
                "contacts" -> {
                    if (phone.isNotBlank()) {
                        Text(phone, style = MaterialTheme.typography.headlineSmall)
                        // ACTION_DIAL only opens the dialer with the number filled in. runCatching
                        // swallows the failure when no app can handle it.
                        Button({ runCatching { context.startActivity(Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:$phone"))) } }) {
                            Icon(Icons.Outlined.Call, null); Spacer(Modifier.width(8.dp)); Text(t("call"))
                        }
                    }
                    // Retry calls contacts again, which checks signedIn again before fetching.
                    if (error != null) TextButton({ contacts() }) { Text(t("retry")) }
                }
                "qr" -> {
                    // The bitmap is built once per url. Any encoding failure yields null, and then
                    // the image is simply left out.
                    val image = remember(url) {
                        runCatching {
                            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE,
                                600, 600, mapOf(EncodeHintType.MARGIN to 4))
                            val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
                            // Pixels are filled row by row: index 1201 maps to x = 1201 % 600 = 1
                            // and y = 1201 / 600 = 2.
                            val pixels = IntArray(600 * 600) { index ->
                                if (matrix[index % 600, index / 600]) AndroidColor.BLACK
                                else AndroidColor.WHITE
                            }
                            // The stride equals the width, because the pixel array holds exactly
                            // one 600 by 600 frame.
                            bitmap.setPixels(pixels, 0, 600, 0, 0, 600, 600); bitmap
                        }.getOrNull()
                    }
                    image?.let { Image(it.asImageBitmap(), t("qr_title"),
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f)) }
                    Text(t("qr_hint"))
                    Text(url, style = MaterialTheme.typography.bodySmall)
                }
                "sent" -> {
                    Icon(Icons.Outlined.CheckCircle, null, tint = RenterenDesign.success)
                    Text(t("report_sent"))
                    TextButton({ close() }) { Text(t("close")) }
                }
                else -> {
                    ActionRow(t("share"), Icons.Outlined.Share, !busy) {
                        // A failure to start the chooser is ignored and the sheet stays open.
                        runCatching {
                            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                                .apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT,
                                    NativeNavigation.shareText(item)) }, t("share")))
                        }
                    }
                    if (url.isNotBlank()) {
                        ActionRow(t("copy_link"), Icons.Outlined.ContentCopy, !busy) {
                            // The sheet closes right after copying, with no confirmation screen.
                            clipboard.setText(AnnotatedString(url)); close()
                        }
                        ActionRow(t("qr_title"), Icons.Outlined.QrCode, !busy) { screen = "qr" }
                    }
                    // The seller row appears only for a positive sellerId, and the sheet closes
                    // before seller() runs.
                    if (item.sellerId > 0) ActionRow(t("seller_profile"),
                        Icons.Outlined.PersonOutline, !busy) { close(); seller() }
                    // The owner gets only the edit row. Other users get hide and report rows only
                    // while the listing is not completed, so a completed listing that is not the
                    // user's own shows neither.
                    if (own) {
                        ActionRow(t("edit_listing"), Icons.Outlined.Edit, !busy) {
                            close(); edit()
                        }
                    } else if (!item.completed) {
                        HorizontalDivider(color = RenterenDesign.line)
                        // Only kinds for which FeedChoices.entity returns a positive value get a
                        // hide row. Inside run, close is reached only if hide succeeds; on failure
                        // the sheet stays open with the error.
                        listOf("ad", "category", "city", "seller")
                            .filter { FeedChoices.entity(item, it) > 0 }.forEach { kind ->
                                ActionRow(t("hide_$kind"), Icons.Outlined.VisibilityOff,
                                    !busy) { run { hide(kind); close() } }
                            }
                        HorizontalDivider(color = RenterenDesign.line)
                        ActionRow(t("report"), Icons.Outlined.Flag, !busy) {
                            // A signed-out tap closes the sheet and starts login instead of
                            // opening the report form.
                            if (signedIn) screen = "report" else { close(); login() }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ActionRow(label: String, icon: ImageVector,
    enabled: Boolean, click: () -> Unit) {
    // The disabled click while busy stops a second action from starting, and the minimum height
    // keeps each row a comfortable touch target.
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(enabled, onClick = click)
        .padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Icon(icon, null, Modifier.size(21.dp), tint = RenterenDesign.action)
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}
