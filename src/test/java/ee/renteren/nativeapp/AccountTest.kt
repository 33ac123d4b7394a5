package ee.renteren.nativeapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ee.renteren.stubs.StandInBackend
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, restore, sign-out, registration and Google sign-in through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = StandInBackend().start()

    @Before fun api() { System.setProperty("renteren.api", backend.baseUrl) }
    @After fun close() = backend.close()

    private fun waitFor(tag: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitEnabled(tag: String) = rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag(tag).assertIsEnabled() }.isSuccess }

    /**
     * Opens the profile tab: the sign-in screen for a guest (its Google button turns on once the
     * stored session has been looked at), the (coming) hub once signed in.
     */
    private fun profileTab(signedIn: Boolean) {
        waitFor("nav-profile")
        rule.onNodeWithTag("nav-profile").performClick()
        if (signedIn) waitFor("tab-profile") else waitEnabled("google-signin")
    }

    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    @Test fun signInRestoresAfterRestartAndSignsOut() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            profileTab(signedIn = false)
            // An empty field keeps the button off, so nothing is sent.
            type("login-identity", "mari@example.com")
            rule.onNodeWithTag("login-submit").assertIsNotEnabled()
            type("login-password", "wrong-password")
            rule.onNodeWithTag("login-submit").performScrollTo().performClick()
            waitFor("account-error")
            rule.onNodeWithTag("account-error").performScrollTo().assertTextEquals(AccountCopy.text("en", "invalid_credentials"))
            rule.onNodeWithTag("login-password").performTextReplacement("secret123")
            rule.onNodeWithTag("login-submit").performScrollTo().performClick()
            waitFor("tab-profile")
            app.close()
        }
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            profileTab(signedIn = true)
            // The sign-out button belongs to the profile hub; until it lands the model is asked directly.
            app.onActivity { ViewModelProvider(it)[AccountViewModel::class.java].logout() }
            waitEnabled("google-signin")
        }
        ActivityScenario.launch(MainActivity::class.java).use { profileTab(signedIn = false) }
    }

    @Test fun registersWithTheEmailedCode() {
        ActivityScenario.launch(MainActivity::class.java).use {
            profileTab(signedIn = false)
            rule.onNodeWithTag("login-register").performScrollTo().performClick()
            waitFor("onboarding-email")
            type("onboarding-email", "kati@example.com")
            rule.onNodeWithTag("onboarding-send").performScrollTo().performClick()
            waitFor("onboarding-code")
            type("onboarding-code", backend.lastCode("kati@example.com")!!)
            type("onboarding-name", "Kati Karu")
            type("onboarding-password", "new-secret-42")
            type("onboarding-confirm", "new-secret-42")
            waitEnabled("onboarding-accept")
            rule.onNodeWithTag("onboarding-accept").performScrollTo().performClick()
            rule.onNodeWithTag("onboarding-complete").performScrollTo().performClick()
            waitFor("tab-profile")
        }
    }

    @Test fun googleSignInFinishesFromTheRedirect() {
        ActivityScenario.launch(MainActivity::class.java).use {
            profileTab(signedIn = false)
            rule.onNodeWithTag("google-signin").performScrollTo().performClick()
            // The browser was asked to open the stand-in's page; the app now waits for the redirect.
            waitFor("google-pending")
        }
        // The browser's redirect starts the app again; the pending attempt comes back from the vault.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(backend.googleCallback()))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(redirect).use { profileTab(signedIn = true) }
    }
}
