/*
 * Composables for the app's website-styled screens: a five-tab bottom navigation bar, horizontally
 * scrolling category tiles laid out in rows of equal width, a remote banner that removes itself
 * when its image fails to load, and a bottom-sheet filter form. They share no state. Each one gets
 * its text from the key-based translation function `t` where it needs one, and reports user
 * actions through callbacks such as `select`, `open`, `apply` and `close`. The category grid
 * measures every name before layout to get tile widths, groups the tiles into rows with
 * `balancedCategoryRows`, and then pads each row to the width of the widest one. The filter sheet
 * keeps its edits local until Apply builds a new `SearchQuery`.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ee.renteren.shared.Category
import ee.renteren.shared.PriceRules
import ee.renteren.shared.SearchQuery
import kotlin.math.ceil

/**
 * Draws the five tabs in a fixed order and marks the one whose key equals `selected`; `labels`
 * only controls whether text appears under the icons.
 */
@Composable
fun WebsiteBottomBar(selected: String, labels: Boolean, t: (String) -> String, select: (String) -> Unit) {
    // Screens narrower than 400dp get 26dp icons and 11sp labels instead of 28dp and 12sp.
    val compact = LocalConfiguration.current.screenWidthDp < 400
    val iconSize = if (compact) 26.dp else 28.dp
    val labelSize = if (compact) 11.sp else 12.sp
    val labelHeight = if (compact) 15.sp else 16.sp
    // The wordmark is loaded as a bitmap rather than a painter so the Canvas below can draw a
    // cropped part of it.
    val logo = ImageBitmap.imageResource(R.drawable.renteren_wordmark)
    // Only four keys are mapped. "catalog" is drawn from the wordmark instead, so `getValue` is
    // reached only for keys that are present.
    val icons = mapOf(
        "favorites" to R.drawable.nav_favorites,
        "ads" to R.drawable.nav_ads,
        "messages" to R.drawable.nav_messages,
        "profile" to R.drawable.nav_profile,
    )
    // The background comes before `navigationBarsPadding` in the chain, so the white fill also
    // covers the system navigation inset area.
    Column(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()) {
        HorizontalDivider(color = Color(0xFFE9E9E9), thickness = 1.dp)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 67.dp).selectableGroup().padding(horizontal = 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each key serves as the translation suffix `nav_<key>`, the test tag, and the value
            // passed back to `select`.
            listOf("catalog", "favorites", "ads", "messages", "profile").forEach { key ->
                val label = t("nav_$key")
                val active = selected == key
                val color = if (active) Color.Black else Color(0xFFCCCCCC)
                // `weight(1f)` splits the width into five equal cells. The label is set as content
                // description even when `labels` is false, so the tab still has an accessible
                // name.
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 67.dp)
                        .testTag("nav-$key")
                        .selectable(active, onClick = { select(key) }, role = Role.Tab)
                        .semantics { contentDescription = label }
                        .padding(top = 5.dp, bottom = 7.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (key == "catalog") {
                        // The source rectangle is a square with sides equal to the bitmap height,
                        // taken from the left edge at offset zero. A 300x100 wordmark gives its
                        // left 100x100 square, scaled to the icon size and tinted with the tab
                        // colour.
                        Canvas(Modifier.size(iconSize)) {
                            drawImage(
                                image = logo,
                                srcSize = IntSize(logo.height, logo.height),
                                dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                                colorFilter = ColorFilter.tint(color),
                            )
                        }
                    } else {
                        // The description is null because the enclosing column's semantics already
                        // carry the label.
                        Icon(
                            painter = painterResource(icons.getValue(key)),
                            contentDescription = null,
                            modifier = Modifier.size(iconSize),
                            tint = color,
                        )
                    }
                    // Inactive labels use a darker grey than inactive icons. Long labels are cut
                    // to one line with an ellipsis.
                    if (labels) {
                        Text(
                            label,
                            Modifier.padding(horizontal = 3.dp),
                            fontSize = labelSize,
                            lineHeight = labelHeight,
                            letterSpacing = 0.sp,
                            color = if (active) Color.Black else Color(0xFF929292),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returning early on an empty list also guards `rows.maxOf` below, which would throw on an empty
 * collection.
 */
@Composable
fun WebsiteCategories(categories: List<Category>, select: (Category) -> Unit) {
    if (categories.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val style = TextStyle(fontSize = 15.sp, lineHeight = 18.sp, letterSpacing = 0.sp)
    // Widths are keyed on density and font scale as well as the list, so changing the system font
    // size triggers a re-measure.
    val widths = remember(categories, density.density, density.fontScale) {
        categories.map { category ->
            val maxText = when {
                category.name.length > 22 -> 172.dp
                !category.name.contains(' ') -> 160.dp
                else -> 96.dp
            }
            // The measured width is the widest wrapped line, which can be narrower than the limit.
            // Converting it to dp: 200px at density 2.0 gives 100dp, plus 81 makes 181dp. The 81
            // equals the tile's 11dp start padding, 6dp gap, 60dp image and 4dp end padding.
            val text = measurer.measure(
                text = category.name,
                style = style,
                maxLines = 3,
                constraints = Constraints(maxWidth = with(density) { maxText.roundToPx() }),
            )
            // Tile width in dp: measured text plus room for the image and padding.
            ceil(text.size.width / density.density).toInt() + 81
        }
    }
    // The result is a list of index lists, and each inner list becomes one row. It is recomputed
    // only when the widths change.
    val rows = remember(widths) { balancedCategoryRows(widths) }
    // The 8dp per gap here must match `spacedBy(8.dp)` on the rows. Tiles of 150, 180 and 170dp
    // give 500 + 2×8 = 516dp.
    val rowWidth = rows.maxOf { indices -> indices.sumOf { widths[it] } + maxOf(0, indices.size - 1) * 8 }
    Column(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag("website-categories"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row's shortfall is split evenly among its tiles. With rowWidth 516, a row of 200
        // and 220dp uses 428dp, so each tile grows by 44dp to 244 and 264dp.
        rows.forEach { indices ->
            val used = indices.sumOf { widths[it] } + maxOf(0, indices.size - 1) * 8
            // Spread the leftover width so every row matches the widest one.
            val extra = (rowWidth - used).toFloat() / indices.size

            // The outer `horizontalScroll` lets the widest row run past the screen edge.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                indices.forEach { index ->
                    val category = categories[index]
                    // The larger start and top padding, against 4dp end and bottom, keep the text
                    // inset while the image sits close to the bottom-right corner.
                    Row(
                        Modifier
                            .width((widths[index] + extra).dp)
                            .heightIn(min = 78.dp)
                            .clip(RoundedCornerShape(17.dp))
                            .background(Color(0xFFF5F5F5))
                            .clickable(role = Role.Button) { select(category) }
                            .testTag("category-${category.id}")
                            .padding(start = 11.dp, top = 10.dp, end = 4.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weighted text takes all of the tile width except the image, so it
                        // absorbs the extra width added for the row.
                        Text(
                            category.name,
                            Modifier.weight(1f),
                            style = style,
                            color = Color(0xFF222222),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The image box is pinned to the tile bottom, so taller three-line names
                        // push it down rather than overlapping it.
                        Box(Modifier.size(60.dp).align(Alignment.Bottom), contentAlignment = Alignment.BottomCenter) {
                            val imageUrl = category.imageUrl
                            // With no image URL, id 0 gets a larger grid icon in the action
                            // colour. Every other category gets a smaller muted outline icon.
                            if (imageUrl != null) {
                                AsyncImage(imageUrl, null, Modifier.fillMaxSize(), alignment = Alignment.BottomCenter, contentScale = ContentScale.Fit)
                            } else {
                                val vector = if (category.id == 0) Icons.Outlined.GridView else Icons.Outlined.Category
                                Icon(vector, null, Modifier.size(if (category.id == 0) 40.dp else 30.dp), tint = if (category.id == 0) RenterenDesign.action else RenterenDesign.muted)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * `failed` is keyed on the image URL, so a new URL gets a fresh attempt. After an error the
 * composable emits nothing and takes no space.
 */
@Composable
fun ConfiguredBanner(banner: AppBanner, t: (String) -> String, open: (NativeNavigation.Destination) -> Unit) {
    var failed by remember(banner.imageUrl) { mutableStateOf(false) }
    if (failed) return
    // When the target URL yields no destination, the banner still shows but is not clickable.
    val destination = NativeNavigation.fromBanner(banner.targetUrl)
    AsyncImage(
        model = banner.imageUrl,
        contentDescription = t("offer"),
        modifier = Modifier
            .fillMaxWidth()
            .height(banner.height.dp)
            .clip(RoundedCornerShape(18.dp))
            .then(
                if (destination != null) Modifier.clickable(role = Role.Button) { open(destination) }
                else Modifier,
            )
            .testTag("configured-banner"),
        contentScale = ContentScale.Fit,
        onError = { failed = true },
    )
}

/**
 * Editable copies of the query fields are seeded once and kept across configuration changes. Later
 * changes to `query` do not reseed them while the sheet stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactFilters(query: SearchQuery, t: (String) -> String, close: () -> Unit, apply: (SearchQuery) -> Unit) {
    var minimum by rememberSaveable { mutableStateOf(query.priceFrom) }
    var maximum by rememberSaveable { mutableStateOf(query.priceTo) }
    var sort by rememberSaveable { mutableStateOf(query.sort) }
    // This is recomputed on every edit. It both shows the error text and disables Apply.
    val valid = PriceRules.validRange(minimum, maximum)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        // `imePadding` inside the scrolling column lets the price fields scroll above the
        // on-screen keyboard.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t("filters"), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // Reset changes only the local fields. Nothing reaches the caller until Apply is
                // pressed.
                TextButton(onClick = { minimum = ""; maximum = ""; sort = "newest" }) { Text(t("reset")) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    minimum,
                    {
                        // The decimal keyboard only suggests a keypad. The text is stored as
                        // typed, cut to 13 characters, and checking is left to
                        // `PriceRules.validRange`.
                        minimum = it.take(13)
                    },
                    Modifier.weight(1f),
                    label = { Text(t("from")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                OutlinedTextField(
                    maximum,
                    {
                        maximum = it.take(13)
                    },
                    Modifier.weight(1f),
                    label = { Text(t("to")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
            if (!valid) Text(t("price_error"), color = MaterialTheme.colorScheme.error)
            Column(Modifier.selectableGroup()) {
                // Each option string is both the stored sort value and its translation key.
                listOf("newest", "price_asc", "price_desc").forEach { option ->
                    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .selectable(selected = sort == option, onClick = { sort = option }, role = Role.RadioButton),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The radio button has no click handler, so the row's `selectable` is the
                        // single touch and accessibility target.
                        RadioButton(sort == option, null)
                        Text(t(option), Modifier.weight(1f).padding(start = 12.dp))
                    }
                }
            }
            // Apply keeps every other query field and replaces only sort and the two price
            // strings. Closing the sheet is left to the caller.
            Button(
                onClick = { apply(query.copy(sort = sort, priceFrom = minimum, priceTo = maximum)) },
                Modifier.fillMaxWidth().heightIn(min = 50.dp),
                enabled = valid,
            ) { Text(t("apply")) }
        }
    }
}
