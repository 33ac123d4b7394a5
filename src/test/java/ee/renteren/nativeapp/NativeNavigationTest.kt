/*
 * Checks that NativeNavigation.fromBanner turns a banner URL into a Destination of a shell tab and
 * an optional section, and returns null for another host, an unknown path or a link with a query.
 */
package ee.renteren.nativeapp

import ee.renteren.nativeapp.NativeNavigation.Destination
import ee.renteren.nativeapp.NativeNavigation.fromBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Banner links open the shell's own tabs and sections; anything else opens nothing. */
class NativeNavigationTest {
    @Test fun bannerLinksMapToShellTabs() {
        assertEquals(Destination("catalog"), fromBanner("https://marketplace.example/"))
        assertEquals(Destination("profile", "orders"), fromBanner("https://marketplace.example/profile/orders"))
        // A leading language segment and a trailing slash still map, and the ads path maps to its
        // own tab rather than to a profile section.
        assertEquals(Destination("ads"), fromBanner("https://marketplace.example/en/profile/ads/"))
        assertTrue(fromBanner("https://marketplace.example/profile/ads")!!.tab in NativeNavigation.tabs)
        // The same path as above with a query string added gives null.
        assertNull(fromBanner("https://marketplace.example/profile/orders?from=banner"))
        assertNull(fromBanner("https://elsewhere.example/profile/orders"))
        assertNull(fromBanner("https://marketplace.example/unknown"))
    }
}
