/*
 * Shows a full-screen help dialog whose questions, labels and support option come from a page
 * loaded for the chosen language, with a retry control when loading fails. HelpScreen owns all the
 * state: the load result, a retry counter that restarts the load, and the saved search text, topic
 * filter and open question. The loaded page filters its own questions by search text and topic,
 * and each result is drawn by QuestionItem, which reports taps back so only one answer is open at
 * a time. Text known before loading comes from HelpCopy, while content text comes from the loaded
 * page's labels.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.saveable.rememberSaveable
import java.util.concurrent.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen(
    language: String,
    signedIn: Boolean,
    close: () -> Unit,
    contact: () -> Unit,
    load: suspend (String) -> HelpPage,
) {
    // Keyed on language, so switching language drops the old page and the error flag and starts
    // again in the loading state instead of showing content in the previous language.
    var page by remember(language) { mutableStateOf<HelpPage?>(null) }
    var failed by remember(language) { mutableStateOf(false) }
    var loading by remember(language) { mutableStateOf(true) }
    // Bumping this counter is the only way to run the load again for the same language, because it
    // is a key of the effect below.
    var attempt by remember { mutableIntStateOf(0) }
    // Search text, topic and open question use saveable state so they survive recreation such as
    // rotation, unlike the loaded page, which is fetched again.
    var query by rememberSaveable { mutableStateOf("") }
    var topic by rememberSaveable { mutableStateOf("all") }
    var expanded by rememberSaveable { mutableStateOf<Int?>(null) }
    // Reads strings from HelpCopy rather than from the page, so the title, back label, error and
    // retry text can show before any page has loaded or after a load failed.
    fun t(key: String) = HelpCopy.text(language, key)
    // Restarts whenever the language changes or the retry counter grows, cancelling any load that
    // is still running.
    LaunchedEffect(language, attempt) {
        loading = true
        failed = false
        try {
            page = load(language)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a load stopped by a language change or by leaving
            // the screen is not shown as an error; any other exception only sets the failure flag
            // and keeps the previous page value.
            throw error
        } catch (_: Exception) {
            failed = true
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on after
            // a load ends.
            loading = false
        }
    }
    // Turning off the platform default width lets the dialog fill the whole screen, and a system
    // back or outside dismissal calls the same close callback as the arrow button.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Read inside the dialog so it is the dialog's own focus manager; the contact button,
        // topic chips and questions use it to take focus off the search field and hide the
        // keyboard.
        val focus = LocalFocusManager.current
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .testTag("native-help"),
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = t("help_title"),
                            style = MaterialTheme.typography.titleLarge,
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = close) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                                contentDescription = t("back"),
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.White,
                    ),
                )
            },
            bottomBar = {
                Surface(
                    color = Color.White,
                    shadowElevation = 4.dp,
                ) {
                    // The IME and navigation bar paddings keep the contact button above the
                    // keyboard and the system bar while the search field is being typed in.
                    Column(
                        modifier = Modifier
                            .navigationBarsPadding()
                            .imePadding()
                            .padding(16.dp),
                    ) {
                        // Copied into a local val so the null check and the supportAvailable check
                        // both read the same page, which a delegated var would not allow smart
                        // casting on.
                        val currentPage = page
                        // The button appears only once a page has loaded and that page offers
                        // support; it stays visible but disabled while a reload runs.
                        if (currentPage != null && currentPage.supportAvailable) {
                            Button(
                                onClick = {
                                    focus.clearFocus()
                                    contact()
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp)
                                    .testTag("help-contact"),
                                enabled = !loading,
                            ) {
                                Icon(Icons.Outlined.SupportAgent, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                // Signed-in users get the plain write label, others a label for
                                // signing in before writing; the contact callback decides what
                                // actually happens.
                                Text(t(if (signedIn) "write" else "login_write"))
                            }
                        } else if (currentPage != null && !loading) {
                            Text(
                                text = t("unavailable"),
                                style = MaterialTheme.typography.bodyMedium,
                                color = RenterenDesign.muted,
                            )
                        }
                    }
                }
            },
            containerColor = RenterenDesign.canvas,
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .testTag("help-content"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The spinner and the error block are separate items that can appear alongside
                // content, for example a spinner above a page that is being reloaded.
                if (loading) {
                    item { CircularProgressIndicator() }
                }
                if (failed) {
                    item {
                        Text(t("load_error"))
                        OutlinedButton(
                            onClick = { attempt += 1 },
                            modifier = Modifier.testTag("help-retry"),
                        ) { Text(t("retry")) }
                    }
                }
                // Nothing below is added until a page exists, so a first load or a failed first
                // load shows only the spinner or the error block.
                val data = page ?: return@LazyColumn
                // A label key missing from the page shows as empty text instead of failing.
                fun lang(key: String) = data.labels[key].orEmpty()
                item {
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = RenterenDesign.pale,
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.SupportAgent,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                tint = RenterenDesign.action,
                            )
                            Text(
                                text = lang("title"),
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                text = lang("intro"),
                                color = RenterenDesign.muted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                item {
                    // Input is cut to its first 150 characters, so pasting a longer text keeps
                    // only that prefix.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it.take(150) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("help-search"),
                        label = { Text(lang("search")) },
                        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                        trailingIcon = {
                            if (query.isNotEmpty()) {
                                // The clear button appears only while there is text and resets the
                                // search to empty.
                                IconButton(onClick = { query = "" }) {
                                    Icon(Icons.Outlined.Close, contentDescription = lang("clear"))
                                }
                            }
                        },
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                    )
                }
                item {
                    LazyRow(
                        modifier = Modifier.testTag("help-topics"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // These five topic keys are both the filter values passed to matching and
                        // the label keys for the chip captions.
                        items(listOf("all", "ads", "account", "payments", "safety")) { item ->
                            FilterChip(
                                selected = topic == item,
                                onClick = {
                                    topic = item
                                    focus.clearFocus()
                                    expanded = null
                                },
                                label = { Text(lang(item)) },
                            )
                        }
                    }
                }
                // Recomputed on every composition from the current search text and topic; the page
                // decides how they select questions.
                val visible = data.matching(query, topic)
                item {
                    Text(
                        text = lang("results").replace("{count}", visible.size.toString()),
                        color = RenterenDesign.muted,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // Shown only when the filter leaves no questions; its reset button goes back to an
                // empty search and the all topic.
                if (visible.isEmpty()) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = lang("empty_title"),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                text = lang("empty_text"),
                                color = RenterenDesign.muted,
                            )
                            TextButton(
                                onClick = {
                                    query = ""
                                    topic = "all"
                                },
                            ) {
                                Text(lang("reset"))
                            }
                        }
                    }
                }
                // Question ids are used as list keys, so they must be unique within the visible
                // list; the shared expanded value and its setter are passed to each item.
                items(visible, key = { it.id }) { question ->
                    QuestionItem(question, focus, expanded) { expanded = it }
                }
                // The preparation tips and safety note are the last item and appear whatever the
                // filter shows, even with no matching questions.
                item {
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = Color.White,
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = lang("prepare"),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Three fixed label keys give the tip lines, each drawn from the page
                            // labels like every other content text.
                            listOf("tip_one", "tip_two", "tip_three").forEach { key ->
                                Text(
                                    text = lang(key),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            HorizontalDivider(color = RenterenDesign.line)
                            Text(
                                text = lang("safe_title"),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                text = lang("safe_text"),
                                color = RenterenDesign.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One question of the help page: tapping it clears focus from the search field and opens its
 * answer, or closes it when it is the open one.
 */
@Composable
private fun QuestionItem(question: HelpQuestion, focus: FocusManager, expanded: Int?, onExpand: (Int?) -> Unit) {
    // A question counts as open only when its id equals the shared expanded id, so opening one
    // question closes any other.
    val open = expanded == question.id
    Surface(shape = MaterialTheme.shapes.large, color = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    focus.clearFocus()
                    // Tapping the open question sends null to close it; tapping any other sends
                    // its id to open it instead.
                    onExpand(if (open) null else question.id)
                }
                .padding(16.dp)
                .testTag("help-question-${question.id}"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight makes the question text take the remaining width so the arrow icon stays
            // at the end of the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = question.question,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, contentDescription = null)
            }
            // The answer is composed only while the question is open, with no animation between
            // the two states.
            if (open) {
                Text(
                    text = question.answer,
                    color = RenterenDesign.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
