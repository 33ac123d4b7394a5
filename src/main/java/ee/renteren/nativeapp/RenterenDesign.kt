/*
 * Keeps the app's palette and card shape in one object and builds a light Material 3 theme from
 * it, so standard components pick up these colors through MaterialTheme. RenterenFilterChip and
 * renterenActionColors read the object directly instead of going through the theme. The file also
 * draws the wordmark image at a fixed size.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object RenterenDesign {
    val brand = Color(0xFF00ACE6)
    val action = Color(0xFF007A9F)
    val ink = Color(0xFF173A49)
    val muted = Color(0xFF607984)
    val canvas = Color(0xFFF5FAFC)
    val pale = Color(0xFFEBF9FF)
    val line = Color(0xFFDDEAF0)
    val mint = Color(0xFFE8F8F1)
    val success = Color(0xFF18785B)
    val lavender = Color(0xFFF3EFFB)
    val surface = Color.White
    /**
     * These two are aliases, so changing line or pale also changes border and brandSoft.
     */
    val border = line
    val brandSoft = pale
    /**
     * Uses the same 16dp radius as the theme's medium shape.
     */
    val cardShape = RoundedCornerShape(16.dp)
}

@Composable
fun RenterenTheme(content: @Composable () -> Unit) {
    // Maps palette entries onto Material roles. Action serves as both primary and secondary, ink
    // is the content color on primary containers, backgrounds and surfaces, and canvas fills
    // surfaceVariant and both surface containers. Tertiary and outline use colors that have no
    // entry in RenterenDesign, and any role not set here keeps lightColorScheme's default.
    val scheme = lightColorScheme(
        primary = RenterenDesign.action,
        onPrimary = Color.White,
        primaryContainer = RenterenDesign.pale,
        onPrimaryContainer = RenterenDesign.ink,
        secondary = RenterenDesign.action,
        onSecondary = Color.White,
        secondaryContainer = RenterenDesign.mint,
        onSecondaryContainer = RenterenDesign.success,
        tertiary = Color(0xFF7961AA),
        tertiaryContainer = RenterenDesign.lavender,
        background = Color.White,
        onBackground = RenterenDesign.ink,
        surface = Color.White,
        onSurface = RenterenDesign.ink,
        surfaceVariant = RenterenDesign.canvas,
        onSurfaceVariant = RenterenDesign.muted,
        outline = Color(0xFF748B96),
        outlineVariant = RenterenDesign.line,
        surfaceContainer = RenterenDesign.canvas,
        surfaceContainerLow = RenterenDesign.canvas
    )
    // The shape scale grows from 8dp to 28dp, and the small shape matches the filter chip's 12dp
    // corners.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(22.dp),
            extraLarge = RoundedCornerShape(28.dp)
        ),
        content = content
    )
}

/**
 * The container uses brand rather than action, so these buttons differ from the theme's primary
 * color. The function must run inside composition because ButtonDefaults.buttonColors is
 * composable.
 */
@Composable
fun renterenActionColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = RenterenDesign.brand,
    contentColor = RenterenDesign.ink
)

@Composable
fun RenterenWordmark(modifier: Modifier = Modifier) {
    // The size is appended after the caller's modifier, and the content description gives
    // accessibility services the brand name.
    Image(
        painter = painterResource(R.drawable.renteren_wordmark),
        contentDescription = "Renteren",
        modifier = modifier.width(132.dp).height(36.dp)
    )
}
