/*
 * Builds the listing editor as a view over ListingEditorSession: every recomposition reads the
 * latest EditorState snapshot from the session's state flow, and every button, chip and field
 * sends its change back through a session method instead of editing the snapshot. The screen has
 * three modes, tested in order: a publishing result, no open draft (start a listing or resume a
 * server draft), or one of the five steps of an open draft. Only dialog bookkeeping lives in the
 * screen itself: which field's option chooser is open, a cache of option names, and which photo is
 * under plate review. Gallery and camera pictures become JPEG bytes that are handed to
 * session.photo.
 */
package ee.renteren.nativeapp

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ee.renteren.shared.Category
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Step keys in tab order, also used as their label keys; a key's index is the value of s.step, and
 * the bottom bar treats index 4 as the last step, showing Publish there instead of Next.
 */
private val editorSteps = listOf("category", "details", "photos", "terms", "preview")

/**
 * The listing editor. With no draft open it offers a new listing and the server drafts; with one
 * open, the steps category, details, photos, terms and preview, then the publishing result.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ListingEditorScreen(
    session: ListingEditorSession,
    categories: List<Category>,
    language: String,
    modifier: Modifier = Modifier,
    done: () -> Unit,
) {
    // Collecting the session's state flow recomposes the screen on every new EditorState.
    val state = session.state.collectAsState()
    val s = state.value
    // The translator is rebuilt only when the language changes, so its identity stays stable for
    // the remember(photo, session, t) keys further down.
    val t: (String) -> String = remember(language) { { EditorCopy.text(language, it) } }
    // The schema string is parsed again only when it changes; step 3 reads its "formats" key, and
    // listingFormatFields receives the parsed object.
    val schema = remember(s.schema) { JSONObject(s.schema) }
    // The field whose options are being chosen; id 0 while no chooser is open.
    val chooser = remember { mutableStateOf(EditorField(0, "", "", false, false, 0)) }
    // Cache from option id to display name, filled by each page the option chooser loads and never
    // cleared while the screen lives; field buttons use it to show names, falling back to the raw
    // id for options not loaded yet.
    val names = remember { mutableStateMapOf<String, String>() }
    // The photo whose plate review dialog is open, or null; ListingEditorPhotoContent gets this
    // holder, and closing PlateReview clears it.
    val reviewPhoto = remember { mutableStateOf<EditorPhoto?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent returns a null uri when the picker is cancelled, and then nothing happens.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // Reading and converting the picked file runs on the IO dispatcher; any exception it
            // throws goes to session.photoError instead of crashing the screen.
            runCatching { withContext(Dispatchers.IO) { readPhotoBytes(context, uri) } }
                .onSuccess { session.photo(it) }.onFailure { session.photoError() }
        }
    }
    // TakePicturePreview returns a small bitmap, or null when the camera is cancelled; it is
    // compressed in memory to JPEG at quality 90 and sent to session.photo, with no error path.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { session.photo(ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.JPEG, 90, out) }.toByteArray()) }
    }
    // System back steps backwards only inside an open draft with no result shown and past the
    // first step; for example on step 2 it goes to step 1, while on step 0, on the draft list or
    // on a result screen it closes the session.
    BackHandler { if (s.id.isNotBlank() && s.result == null && s.step > 0) session.step(s.step - 1) else session.close() }
    // imePadding shrinks the column above the keyboard, so the bottom step bar and focused fields
    // stay visible while typing.
    Column(modifier.fillMaxSize().imePadding().testTag("listing-editor")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = session::close, enabled = !s.busy, modifier = Modifier.testTag("editor-close")) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("back"))
            }
            Column(Modifier.weight(1f)) {
                // A positive listingId means an existing listing is being edited, which changes
                // the heading here and several labels further down.
                Text(t(if (s.listingId > 0) "edit" else "new"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                if (s.id.isNotBlank() && s.result == null) {
                    // The dirty flag picks the "local" label for unsaved changes and "saved"
                    // otherwise.
                    Text(t(if (s.dirty) "local" else "saved"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (s.id.isNotBlank() && s.result == null) {
                TextButton(onClick = { session.save() }, enabled = !s.busy, modifier = Modifier.testTag("editor-save")) { Text(t("save")) }
            }
        }
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        // Tabs jump straight to any step, unlike the Next button, which also needs a chosen
        // category.
        if (s.id.isNotBlank() && s.result == null) PrimaryScrollableTabRow(selectedTabIndex = s.step, edgePadding = 8.dp) {
            editorSteps.forEachIndexed { index, key ->
                Tab(
                    selected = s.step == index, onClick = { session.step(index) }, enabled = !s.busy,
                    text = { Text(t(key)) }, modifier = Modifier.testTag("editor-step-$index"),
                )
            }
        }
        s.error?.let { error ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A message from the server is shown as it is; without one, the error key is
                // translated. Retry always calls retryBegin, whichever action produced the error.
                Text(s.errorMessage ?: t(error), Modifier.weight(1f).testTag("editor-error"), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = session::retryBegin, enabled = !s.busy) { Text(t("retry")) }
            }
        }
        LazyColumn(
            Modifier.weight(1f).testTag("editor-list"),
            // Each step starts at its top.
            state = remember(s.step, s.id, s.result) { LazyListState() },
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The branches are checked top down: a result hides everything, then no draft id shows
            // the draft picker, then the step index chooses the page, and any step from 4 up shows
            // the preview.
            when {
                s.result != null -> item {
                    Column(Modifier.testTag("editor-result"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Status codes map to outcome keys: 1 published, 5 payment needed, 4
                        // blocked, and any other value, including null, moderation. The key is
                        // also the translated heading and part of the test tag.
                        val outcome = when (s.resultStatus) { 1 -> "published"; 5 -> "payment_needed"; 4 -> "blocked"; else -> "moderation" }
                        Text(t(outcome), style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("editor-result-$outcome"))
                        // The session finishes first, then the caller's done callback leaves the
                        // editor.
                        Button(onClick = { session.done(); done() }, modifier = Modifier.testTag("editor-done")) { Text(t("apply")) }
                    }
                }
                s.id.isBlank() -> {
                    item {
                        Button(onClick = { session.begin() }, enabled = !s.busy, modifier = Modifier.fillMaxWidth().testTag("editor-new")) { Text(t("new")) }
                    }
                    if (s.drafts.isNotEmpty()) item { Text(t("drafts"), style = MaterialTheme.typography.titleMedium) }
                    // Drafts arrive as (id, title) pairs; a draft with a blank title is labelled
                    // with the "new" text.
                    items(s.drafts) { (id, title) ->
                        OutlinedCard(onClick = { session.resume(id) }, enabled = !s.busy, modifier = Modifier.fillMaxWidth().testTag("editor-draft-$id")) {
                            Text(title.ifBlank { t("new") }, Modifier.padding(16.dp))
                        }
                    }
                    item { Text(t("expires"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall) }
                }
                // Step 0 shows each root category (parentId 0) as a heading, followed by chips for
                // every descendant that rootOf traces back to that root.
                s.step == 0 -> items(categories.filter { it.parentId == 0 }) { root ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(root.name, fontWeight = FontWeight.Bold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Grandchildren and deeper categories appear as flat chips under their
                            // root, and the root itself is excluded, so only non-root categories
                            // can be selected here.
                            categories.filter { it.id != root.id && rootOf(it, categories) == root.id }.forEach { category ->
                                FilterChip(
                                    selected = s.number("category_id") == category.id,
                                    onClick = { session.selectCategory(category.id) },
                                    label = { Text(category.name) }, enabled = !s.busy,
                                    modifier = Modifier.testTag("editor-category-${category.id}"),
                                )
                            }
                        }
                    }
                }
                s.step == 1 -> {
                    // The numbers passed to EditorText are maximum lengths: 100 characters for the
                    // title and 4000 for the text.
                    item { EditorText(s, "title", t("title"), 100, session) }
                    item { EditorText(s, "text", t("text"), 4000, session, multiline = true) }
                    item {
                        val ai = s.aiText
                        // With no suggestion yet, the button asks the session to generate one and
                        // passes the translated "ai" label; once aiText is set, the card offers to
                        // use it or dismiss it.
                        if (ai == null) TextButton(onClick = { session.generate(t("ai")) }, enabled = !s.busy, modifier = Modifier.testTag("editor-ai")) { Text(t("ai")) }
                        else OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp)) {
                                Text(ai, Modifier.testTag("editor-ai-text"))
                                Row {
                                    TextButton(onClick = { session.useAi(ai) }, modifier = Modifier.testTag("editor-ai-use")) { Text(t("use_ai")) }
                                    TextButton(onClick = session::dismissAi) { Text(t("cancel")) }
                                }
                            }
                        }
                    }
                    // Rows are keyed by field id, so the local text state inside EditorFieldRow
                    // stays with its field when the schema's field list changes.
                    items(s.fields(), key = { "field-${it.id}" }) { field -> EditorFieldRow(field, s, session, chooser, names, t) }
                    listingFormatFields(s, session, language, schema)
                }
                s.step == 2 -> {
                    item { Text(t("photo_hint"), color = RenterenDesign.muted) }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The MIME filter limits the system picker to images.
                            OutlinedButton(onClick = { gallery.launch("image/*") }, enabled = !s.busy, modifier = Modifier.testTag("editor-gallery")) { Text(t("gallery")) }
                            // TakePicturePreview takes no input, hence the null.
                            OutlinedButton(onClick = { camera.launch(null) }, enabled = !s.busy) { Text(t("camera")) }
                        }
                    }
                    items(s.photos, key = { it.id }) { photo ->
                        OutlinedCard(Modifier.fillMaxWidth().testTag("editor-photo-${photo.id}")) {
                            // The photo's content lambda is built once per photo value, session
                            // and translator, and then invoked. It gets the state holder rather
                            // than the snapshot s, so it can read newer state, and the review
                            // holder, so it can open PlateReview.
                            remember(photo, session, t) { ListingEditorPhotoContent(photo, session, state, t, reviewPhoto) }()
                        }
                    }
                }
                s.step == 3 -> {
                    item {
                        // An auction is offered only when the parsed schema has a "formats" key.
                        val types = listOf("fixed", "no_fixed", "gratis") + if (schema.has("formats")) listOf("auction") else emptyList()
                        // A blank price_type is shown as "fixed".
                        EditorChoice(t("price"), s.value("price_type").ifBlank { "fixed" }, types.map { it to t(it) }, !s.busy) { session.set("price_type", it) }
                    }
                    // Free listings have no price field; auctions relabel it as the start price.
                    // It is limited to 12 characters and uses a decimal keyboard.
                    if (s.value("price_type") != "gratis") item {
                        EditorText(s, "price", t(if (s.value("price_type") == "auction") "start_price" else "price"), 12, session, KeyboardType.Decimal)
                    }
                    item { EditorText(s, "contact_name", t("contact_name"), 60, session) }
                    item { EditorText(s, "contact_email", t("contact_email"), 120, session, KeyboardType.Email) }
                    item { EditorText(s, "contact_phone", t("contact_phone"), 20, session, KeyboardType.Phone) }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A blank contact value is shown as "all".
                            listOf("message", "call", "all").forEach { mode ->
                                FilterChip(selected = s.value("contact").ifBlank { "all" } == mode, onClick = { session.set("contact", mode) }, label = { Text(t(mode)) }, enabled = !s.busy)
                            }
                        }
                    }
                    // Each toggle shows as checked only when its stored value is the string
                    // "true".
                    listOf("hide", "condition_new", "delivery").forEach { key ->
                        item { EditorToggle(t(key), s.value(key) == "true", !s.busy) { session.set(key, it) } }
                    }
                    // The number of days is limited to 3 digits.
                    item { EditorText(s, "days", t("days"), 3, session, KeyboardType.Number) }
                }
                else -> {
                    item {
                        OutlinedCard(Modifier.fillMaxWidth().testTag("editor-preview")) {
                            // The preview shows only the first photo, 180 dp high.
                            s.photos.firstOrNull()?.let { EditorImage(it, session, Modifier.fillMaxWidth().height(180.dp)) }
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // If no category matches category_id, this line is empty.
                                Text(categories.firstOrNull { it.id == s.number("category_id") }?.name.orEmpty(), color = RenterenDesign.muted)
                                Text(s.value("title"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                // Free listings show the translated "gratis"; otherwise the price
                                // and currency code are joined with a space, as typed.
                                Text(if (s.value("price_type") == "gratis") t("gratis") else "${s.value("price")} ${s.value("price_currency_code")}", color = RenterenDesign.action)
                                Text(s.value("text"))
                            }
                        }
                    }
                    item { ListingFormatPreview(s, language) }
                    // Validation entries whose key has a translation show as "label: message", for
                    // example a title error; keys without one, such as numeric field ids, show the
                    // message alone.
                    items(s.validation.toList()) { (key, message) ->
                        Text(
                            if (EditorCopy.contains(key)) "${t(key)}: $message" else message,
                            color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("editor-validation-$key"),
                        )
                    }
                    item { Text(t(if (s.listingId > 0) "changes_review" else "publish_hint"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall) }
                    // While the server is still processing, the Publish button stays disabled and
                    // this row lets the user ask for the status again.
                    if (s.processing) item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(t("processing"), Modifier.weight(1f))
                            TextButton(onClick = session::refreshStatus, enabled = !s.busy) { Text(t("retry")) }
                        }
                    }
                    // Pause, sold and renew are offered only for an existing listing, and their
                    // completion callback does nothing.
                    if (s.listingId > 0) item {
                        Row {
                            listOf("pause", "sold", "renew").forEach { operation ->
                                TextButton(onClick = { session.listingAction(s.listingId, operation) {} }, enabled = !s.busy) { Text(t(operation)) }
                            }
                        }
                    }
                    item {
                        OutlinedButton(onClick = session::discard, enabled = !s.busy, modifier = Modifier.testTag("editor-discard")) {
                            Text(t("discard"), color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
        // The bottom bar exists only inside an open draft. Next stays disabled until category_id
        // is positive, so a user without a category cannot advance with it, though the tabs still
        // change step.
        if (s.id.isNotBlank() && s.result == null) Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (s.step > 0) OutlinedButton(onClick = { session.step(s.step - 1) }, enabled = !s.busy, modifier = Modifier.testTag("editor-back")) { Text(t("back")) }
            Spacer(Modifier.weight(1f))
            // Below step 4 the button advances; at step 4 it publishes, or saves changes for an
            // existing listing, and stays disabled while processing.
            if (s.step < 4) Button(
                onClick = { session.step(s.step + 1) }, enabled = !s.busy && s.number("category_id") > 0,
                modifier = Modifier.testTag("editor-next"),
            ) { Text(t("next")) }
            else Button(onClick = session::publish, enabled = !s.busy && !s.processing, modifier = Modifier.testTag("editor-publish")) {
                Text(t(if (s.listingId > 0) "save_changes" else "publish"))
            }
        }
    }
    // The chooser dialog shows whenever the chosen field id is not 0; closing it resets the state
    // to the id-0 placeholder.
    if (chooser.value.id != 0) EditorOptionChooser(chooser.value, s, session, names, t) { chooser.value = EditorField(0, "", "", false, false, 0) }
    reviewPhoto.value?.let { photo -> PlateReview(photo, session, t) { reviewPhoto.value = null } }
}

/**
 * Walks up the parent chain until a parent id matches no category, which for a root with parentId
 * 0 ends at the root. For example, 7 whose parent is 3, with 3 a root, gives the sequence 7, 3 and
 * returns 3. take(10) stops a parent cycle after 10 entries, so a chain deeper than that returns
 * its tenth entry instead of the root.
 */
private fun rootOf(category: Category, categories: List<Category>): Int =
    generateSequence(category) { c -> categories.firstOrNull { it.id == c.parentId } }.take(10).last().id

/** One schema field: a chooser for options, else a text committed when the field is left. */
@Composable
private fun EditorFieldRow(
    field: EditorField,
    s: EditorState,
    session: ListingEditorSession,
    chooser: MutableState<EditorField>,
    names: Map<String, String>,
    t: (String) -> String,
) {
    // Selected values are strings: option ids for choices, or a single typed value for text and
    // range fields.
    val values = s.selected(field.id)
    val label = field.name + if (field.required) " *" else ""
    // A field with a parent field stays locked until that parent has a selection, and shows a hint
    // to choose the parent first.
    val waiting = field.parent > 0 && s.selected(field.parent).isEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (field.kind == "choice") {
            OutlinedButton(
                onClick = SelectEditorFieldAction(field, chooser), enabled = !s.busy && !waiting,
                modifier = Modifier.fillMaxWidth().testTag("editor-field-${field.id}"),
            ) { Text("$label · ${values.joinToString { names[it] ?: it }.ifBlank { t("select") }}", Modifier.weight(1f)) }
            if (waiting) Text(t("choose_parent"), color = RenterenDesign.muted, style = MaterialTheme.typography.bodySmall)
        } else {
            // The local text is reset whenever the field or its stored values change, so a new
            // value from the session replaces what was being typed.
            var text by remember(field.id, values) { mutableStateOf(values.firstOrNull().orEmpty()) }
            // Sends only real changes, so pressing Done or leaving an unchanged field sends
            // nothing; a blank text is sent as an empty list, which clears the field.
            val commit = { if (text != values.firstOrNull().orEmpty()) session.field(field.id, if (text.isBlank()) emptyList() else listOf(text)) }
            OutlinedTextField(
                value = text, onValueChange = { text = it.take(100) }, label = { Text(label) }, singleLine = true, enabled = !s.busy,
                keyboardOptions = KeyboardOptions(keyboardType = if (field.kind == "range") KeyboardType.Number else KeyboardType.Text, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { commit() }),
                modifier = Modifier.fillMaxWidth().testTag("editor-field-${field.id}").onFocusChanged { if (!it.isFocused) commit() },
            )
        }
        // Validation messages for schema fields are keyed by the field id as a string.
        s.validation["${field.id}"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The options of one field with search and paging; a single choice closes the dialog. */
@Composable
private fun EditorOptionChooser(
    field: EditorField,
    s: EditorState,
    session: ListingEditorSession,
    names: MutableMap<String, String>,
    t: (String) -> String,
    close: () -> Unit,
) {
    // All chooser state is keyed by field id, so opening another field starts with an empty query
    // on page 1.
    var query by remember(field.id) { mutableStateOf("") }
    var page by remember(field.id) { mutableIntStateOf(1) }
    var options by remember(field.id) { mutableStateOf(emptyList<Pair<String, String>>()) }
    var more by remember(field.id) { mutableStateOf(false) }
    // Changing the query or page cancels a running load and starts a new one; a failed load is
    // ignored, and the current options stay on screen.
    LaunchedEffect(field.id, query, page) {
        runCatching { session.options(field.id, query, page) }.onSuccess { data ->
            val rows = data.objects("items").map { it.optString("id") to it.optString("name") }
            names.putAll(rows)
            // Page 1 replaces the list and later pages append to it; for example, two pages of 20
            // rows give 40 options.
            options = if (page == 1) rows else options + rows
            more = data.optBoolean("has_more")
        }
    }
    val chosen = s.selected(field.id)
    AlertDialog(
        onDismissRequest = close,
        title = { Text(field.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query, onValueChange = { query = it.take(100); page = 1 }, label = { Text(t("search")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth().testTag("editor-option-search"),
                )
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // The empty text also shows while the first page is still loading.
                    if (options.isEmpty()) item { Text(t("empty"), color = RenterenDesign.muted) }
                    items(options) { (id, name) ->
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = !s.busy) {
                                // A single-choice field is set to just the tapped id; a multiple
                                // field toggles it. For example, with [a, b] selected, tapping b
                                // leaves [a] and tapping c gives [a, b, c].
                                session.field(field.id, if (!field.multiple) listOf(id) else if (id in chosen) chosen - id else chosen + id)
                                if (!field.multiple) close()
                            }.testTag("editor-option-$id"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox only displays the state; the row's click does the
                            // toggling.
                            Checkbox(checked = id in chosen, onCheckedChange = null)
                            Text(name)
                        }
                    }
                    // Raising the page number restarts the effect, which appends the next page.
                    if (more) item { TextButton(onClick = { page++ }) { Text(t("more")) } }
                }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text(t("apply")) } },
        dismissButton = { TextButton(onClick = { session.field(field.id, emptyList()); close() }) { Text(t("clear")) } },
    )
}

/** Marking number plates on a photo: drag rectangles over the image, then confirm them. */
@Composable
private fun PlateReview(photo: EditorPhoto, session: ListingEditorSession, t: (String) -> String, close: () -> Unit) {
    // The bitmap is null until the photo's bytes are loaded and decoded, or when either step
    // fails.
    val bitmap = remember(photo.id) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(photo.id) { bitmap.value = runCatching { decodePlateBitmap(session.imageBytes(photo.id)) }.getOrNull() }
    // The disposable is built from the bitmap holder and runs when the photo changes or the dialog
    // leaves composition.
    DisposableEffect(photo.id) { PlateBitmapDisposable(bitmap) }
    // Rectangles stay local until Confirm sends them. They are fractions of the image size: (0.25,
    // 0.5, 0.5, 0.1) on a 400 by 300 box is drawn at (100, 150) with size 200 by 30.
    val rects = remember(photo.id) { mutableStateOf(photo.rects) }
    // Drag start and end are in box pixels; the drag handler gets them together with the rectangle
    // list.
    val start = remember { mutableStateOf<Offset?>(null) }
    val end = remember { mutableStateOf<Offset?>(null) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(t("plate_review_required")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("plate_hint"))
                if (photo.warning) Text(t("plate_warning"), color = MaterialTheme.colorScheme.error)
                // The box takes the image's own aspect ratio, so FillBounds does not distort it
                // and the fractions map onto the image. A zero height is raised to 1 to avoid
                // dividing by zero, and 4:3 is used until a bitmap is loaded.
                val ratio = bitmap.value?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: (4f / 3f)
                // Keying pointerInput on the photo id restarts the drag handler when another photo
                // is reviewed.
                Box(Modifier.fillMaxWidth().aspectRatio(ratio).pointerInput(photo.id, PlateReviewDragHandler(start, end, rects))) {
                    bitmap.value?.let { Image(it.asImageBitmap(), null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds) }
                    Canvas(Modifier.matchParentSize()) {
                        rects.value.forEach { (x, y, w, h) ->
                            drawRect(Color.Black.copy(alpha = 0.6f), Offset(x * size.width, y * size.height), Size(w * size.width, h * size.height))
                        }
                        val a = start.value
                        val b = end.value
                        // The drag in progress is outlined in red; min and abs make the outline
                        // right when dragging up or to the left.
                        if (a != null && b != null) drawRect(
                            Color.Red, Offset(minOf(a.x, b.x), minOf(a.y, b.y)), Size(kotlin.math.abs(a.x - b.x), kotlin.math.abs(a.y - b.y)), style = Stroke(2f),
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { session.confirmPhoto(photo, rects.value); close() }) { Text(t("confirm")) } },
        dismissButton = {
            Row {
                // Clear empties only the local list; the session is not told until Confirm.
                TextButton(onClick = { rects.value = emptyList() }) { Text(t("clear")) }
                TextButton(onClick = close) { Text(t("cancel")) }
            }
        },
    )
}
