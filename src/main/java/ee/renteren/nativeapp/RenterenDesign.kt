package ee.renteren.nativeapp

import androidx.compose.ui.graphics.Color

/**
 * Shared app palette as ARGB values. The leading FF alpha byte makes every colour fully opaque.
 */
object RenterenDesign {
    val Brand = Color(0xFF00ACE6)
    val Action = Color(0xFF007A9F)
    val Ink = Color(0xFF173A49)
    val Muted = Color(0xFF607984)
    val Canvas = Color(0xFFF5FAFC)
    val Pale = Color(0xFFEBF9FF)
    val Line = Color(0xFFDDEAF0)
    val Mint = Color(0xFFE8F8F1)
    val Success = Color(0xFF18785B)
    val Lavender = Color(0xFFF3EFFB)
}
