/*
 * Unit checks on GoogleSignIn.consume and GooglePending, with explicit now values in milliseconds
 * instead of a clock. consume returns the code, or the error, when the callback's state matches
 * the pending attempt. It throws IllegalArgumentException for another attempt's state, for an
 * extra query parameter and for an expired attempt.
 */
package ee.renteren.nativeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The redirect that finishes a Google sign-in, and how long a pending attempt lasts. */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private val pending = GooglePending.create(now = 1_000)
    private val code = "c".repeat(64)

    @Test fun callbackCarriesTheCodeOrTheErrorForItsOwnState() {
        assertEquals(code, GoogleSignIn.consume("${GoogleSignIn.callback}?state=${pending.state}&code=$code", pending, now = 2_000).code)
        assertEquals("google_cancelled", GoogleSignIn.consume("${GoogleSignIn.callback}?error=google_cancelled&state=${pending.state}", pending, now = 2_000).error)
        // Two attempts created at the same now still differ, since this one's state is refused
        // against pending.
        val other = GooglePending.create(now = 1_000)
        assertThrows(IllegalArgumentException::class.java) { GoogleSignIn.consume("${GoogleSignIn.callback}?state=${other.state}&code=$code", pending, now = 2_000) }
        assertThrows(IllegalArgumentException::class.java) { GoogleSignIn.consume("${GoogleSignIn.callback}?state=${pending.state}&code=$code&x=1", pending, now = 2_000) }
    }

    @Test fun pendingAttemptExpiresAfterTenMinutes() {
        // An attempt created at 1 000 still parses at 600 999 but not at 601 000: ten minutes is
        // 600 000 ms, and the end is exclusive.
        assertNotNull(GooglePending.parse(pending.encode(), now = 1_000 + 599_999))
        assertNull(GooglePending.parse(pending.encode(), now = 1_000 + 600_000))
        assertThrows(IllegalArgumentException::class.java) { GoogleSignIn.consume("${GoogleSignIn.callback}?state=${pending.state}&code=$code", pending, now = 1_000 + 600_000) }
    }
}
