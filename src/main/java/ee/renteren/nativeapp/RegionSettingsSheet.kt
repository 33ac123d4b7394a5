/*
 * Shows a modal bottom sheet where the user picks a country and an interface language as a draft,
 * and passes them to apply only when the confirm button is pressed. Both picks live in saveable
 * local state seeded from currentCountry and currentLanguage, so nothing reaches the caller before
 * apply. The country picker expands inline inside the lazy column with a search field that filters
 * by name, and RegionCountryOption draws each row, including an "all countries" row with id 0. The
 * language picker is an exposed dropdown over UiCopy.languages. The caller drives busy and error,
 * which disable the close and apply buttons and show a progress bar or a message.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegionSettingsSheet(
    countries: List<Country>,
    currentCountry: Int,
    currentLanguage: String,
    close: () -> Unit,
    busy: Boolean = false,
    error: String? = null,
    apply: (String, Int) -> Unit
) {
    // The draft is seeded only once. rememberSaveable has no keys here, so later changes to
    // currentCountry or currentLanguage are ignored while the sheet stays composed, and the draft
    // survives configuration changes.
    var country by rememberSaveable { mutableIntStateOf(currentCountry) }
    var language by rememberSaveable { mutableStateOf(currentLanguage) }
    var countryMenu by rememberSaveable { mutableStateOf(false) }
    var languageMenu by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Labels are looked up in currentLanguage, not in the draft language, so picking a new
    // language does not relabel the sheet itself.
    val copy: (String) -> String = { CatalogFeatureCopy.text(currentLanguage, it) }
    // The sheet takes at most 85% of the window height.
    val maxSheetHeight = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() } * .85f
    // Skipping the partial state makes the sheet open straight to full height, bounded by
    // maxSheetHeight.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = close, sheetState = sheetState, containerColor = Color.White) {
        // heightIn caps the column at the sheet limit. Because the list below takes weight(1f),
        // the header, error, progress bar and button stay in place and only the list scrolls.
        // imePadding keeps the content above the keyboard while the search field has focus.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .padding(horizontal = 20.dp).imePadding().testTag("region-sheet")
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    copy("region_settings"),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                IconButton(close, enabled = !busy) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = copy("close")
                    )
                }
            }
            LazyColumn(
                Modifier.weight(1f).testTag("region-options"),
                contentPadding = PaddingValues(bottom = 8.dp, top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    Text(
                        copy("country"),
                        color = RenterenDesign.muted,
                        style = MaterialTheme.typography.labelLarge
                    )
                    OutlinedButton(
                        { countryMenu = !countryMenu },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("region-country"),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        Icon(Icons.Outlined.NearMe, null, Modifier.size(20.dp))
                        // Falls back to the "all countries" label when the draft id matches no
                        // country, for example 0 or an id that is not in countries.
                        Text(
                            countries.firstOrNull { it.id == country }?.name ?: copy("all_countries"),
                            Modifier.weight(1f).padding(horizontal = 10.dp)
                        )
                        Icon(if (countryMenu) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null)
                    }
                }
                // While the menu is open, the search field and the options are inserted as extra
                // lazy items between the country button and the language section, which pushes the
                // language picker down.
                if (countryMenu) {
                    item {
                        OutlinedTextField(
                            query,
                            { query = it.take(100) },
                            label = { Text(copy("search_country")) },
                            leadingIcon = { Icon(Icons.Outlined.Search, null) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("region-country-search")
                        )
                        // Id 0 stands for no specific country. Choosing any option closes the list
                        // and clears the query, so the list opens unfiltered the next time.
                        RegionCountryOption(copy("all_countries"), 0, country == 0, { country = 0; countryMenu = false; query = "" })
                    }
                    // Matching is a case-insensitive substring test on the trimmed query, so a
                    // blank query matches every country. For example, "  est " becomes "est" and
                    // matches "Estonia".
                    val matches = countries.filter { it.name.contains(query.trim(), true) }
                    // Items are keyed by country id, so ids in countries must be unique, because
                    // LazyColumn rejects duplicate keys. The "all countries" item above has no
                    // key, so it cannot clash with them.
                    items(matches.size, key = { matches[it].id }) { index ->
                        val item = matches[index]
                        RegionCountryOption(item.name, item.id, country == item.id, { country = item.id; countryMenu = false; query = "" })
                    }
                }
                item {
                    Text(
                        copy("language"),
                        color = RenterenDesign.muted,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                    )
                    // The callback flips languageMenu regardless of the value it is given, so each
                    // request simply toggles the menu.
                    ExposedDropdownMenuBox(expanded = languageMenu, onExpandedChange = { languageMenu = !languageMenu }) {
                        OutlinedTextField(
                            UiCopy.languages[language].orEmpty(), {},
                            readOnly = true,
                            leadingIcon = { Icon(Icons.Outlined.Language, null) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(languageMenu) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).testTag("region-language")
                        )
                        ExposedDropdownMenu(languageMenu, { languageMenu = false }) {
                            // Entries are listed in the map's iteration order, and the draft code
                            // gets a check mark.
                            UiCopy.languages.forEach { (code, label) ->
                                DropdownMenuItem(
                                    text = { Text(label) },
                                    onClick = { language = code; languageMenu = false },
                                    trailingIcon = { if (language == code) Icon(Icons.Outlined.Check, null) },
                                    modifier = Modifier.testTag("region-language-$code")
                                )
                            }
                        }
                    }
                }
            }
            // Any non-null error is shown between the list and the button, so it stays visible
            // while the list scrolls.
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error
                )
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Passes the draft language code and country id to apply. The sheet does not close
            // itself, so the caller decides whether to set busy, show an error or call close.
            Button(
                { apply(language, country) }, enabled = !busy,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 16.dp).heightIn(min = 48.dp).testTag("region-apply")
            ) { Text(copy("region_done")) }
        }
    }
}

/**
 * Draws one tappable country row at least 48dp tall, with a check mark when it is selected. The id
 * is used only to build the test tag.
 */
@Composable
private fun RegionCountryOption(name: String, id: Int, selected: Boolean, select: () -> Unit) {
    TextButton(
        select,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("region-country-$id")
    ) {
        Text(
            name,
            Modifier.weight(1f)
        )
        if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(20.dp))
    }
}
