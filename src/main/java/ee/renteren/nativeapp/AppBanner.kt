/*
 * Banner settings: an image link, an optional target link and a display height that defaults to
 * 128.
 */
package ee.renteren.nativeapp

data class AppBanner(val imageUrl: String, val targetUrl: String? = null, val height: Int = 128)
