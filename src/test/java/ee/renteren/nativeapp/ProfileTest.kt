/*
 * Checks the profile tab and favorites by driving MainActivity against a StandInBackend as the
 * seed user: section saves, a password change, an avatar upload, an email change with codes,
 * device sign-out and favorite hearts. The helpers build on one another: node waits for a tag and
 * scrolls to it, click and type act on that node, scroll and gone search lazy lists by scrolling,
 * and signIn and saveSection chain these into flows. The compose rule is empty, so each test sets
 * the renteren.api property in @Before and only then launches the activity through
 * ActivityScenario. The avatar test reads AccountViewModel state through the scenario instead of
 * the screen.
 */
package ee.renteren.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ee.renteren.stubs.StandInBackend
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile tab and favorites through MainActivity against the stand-in, as the seed user Mari. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * An empty rule attaches to whatever compose content the ActivityScenario a test launches sets
     * up.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = StandInBackend().start()

    /**
     * Runs before each test body launches MainActivity, so the app reads this server's address.
     */
    @Before fun api() { System.setProperty("renteren.api", backend.baseUrl) }
    @After fun close() = backend.close()

    private fun has(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(tag: String) = rule.waitUntil(20_000) { has(tag) }
    // Nodes are scrolled into view first where they sit in a scrolling column.
    private fun node(tag: String) = rule.onNodeWithTag(tag).also { waitFor(tag); runCatching { it.performScrollTo() } }
    // Clicks by the semantics action: a touch can be lost while the list under it still settles.
    private fun click(tag: String) { node(tag).performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * Replacement clears any value already in the field, such as a saved name, before writing.
     */
    private fun type(tag: String, text: String) { node(tag).performTextReplacement(text) }
    // Lazy lists compose only what is on screen, so a row is looked for by scrolling to it.
    private fun scroll(list: String, tag: String) = rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isSuccess }
    /**
     * The inverse of scroll: waits until scrolling to the row fails, meaning the list no longer
     * holds it.
     */
    private fun gone(list: String, tag: String) = rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isFailure }

    /**
     * Defaults to the seed password; the password test passes the new password after signing out.
     */
    private fun signIn(password: String = "secret123") {
        type("login-identity", "mari@example.com")
        type("login-password", password)
        click("login-submit")
        // The profile name appearing marks a finished sign-in.
        waitFor("profile-name")
    }

    private fun openProfile() { click("nav-profile"); signIn() }

    /** Opens a section from the hub, fills its fields and saves it (the security section asks first). */
    private fun saveSection(entry: String, fields: Map<String, String>, confirm: Boolean = false) {
        scroll("profile-hub", entry)
        click(entry)
        fields.forEach { (key, value) -> type("profile-field-$key", value) }
        scroll("profile-section", "profile-save")
        click("profile-save")
        // The security section asks for confirmation before saving, so its flow needs this extra
        // tap.
        if (confirm) click("profile-confirm")
    }

    @Test fun sectionSavesAndThePasswordChanges() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            // The balance row opens the wallet section, which shows the balance.
            rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("profile-hub").performScrollToNode(hasText("12,50 €")) }.isSuccess }
            rule.onNodeWithText("12,50 €").performClick()
            rule.waitUntil(20_000) { runCatching { rule.onNodeWithTag("profile-section").performScrollToNode(hasText("12,50 €")) }.isSuccess }
            click("profile-back")
            saveSection("profile-entry-personal", mapOf("name" to "Mari Mets"))
            // profile-saved appearing confirms the save, and the name field is then checked to
            // hold the new value.
            scroll("profile-section", "profile-saved")
            scroll("profile-section", "profile-field-name")
            rule.onNodeWithTag("profile-field-name").assertTextContains("Mari Mets")
            click("profile-back")
            // A wrong current password is refused with its own text; the right one changes it.
            val passwords = mapOf("current_password" to "not-my-password", "new_password" to "new-secret-42", "new_password_confirmation" to "new-secret-42")
            saveSection("profile-entry-security", passwords, confirm = true)
            scroll("profile-section", "profile-error")
            // The refusal must show the English ProfileCopy text under incorrect_password.
            rule.onNodeWithTag("profile-error").assertTextContains(ProfileCopy.text("en", "incorrect_password"))
            scroll("profile-section", "profile-field-current_password")
            // Only the current password is retyped; the new password fields are not, so they must
            // still hold their values after the refusal.
            type("profile-field-current_password", "secret123")
            scroll("profile-section", "profile-save")
            click("profile-save")
            click("profile-confirm")
            scroll("profile-section", "profile-saved")
            click("profile-back")
            scroll("profile-hub", "profile-logout")
            click("profile-logout")
            click("confirm-dialog")
            // Signing in with the new password after logging out shows the change took effect.
            signIn("new-secret-42")
        }
    }

    /**
     * Native graphics mode lets the bitmap be compressed into real JPEG bytes.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun avatarIsUploadedFromThePicker() {
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            openProfile()
            val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val uri = Uri.parse("content://ee.renteren.test/photo.jpg")
            // Registered on the application context's resolver, which the activity shares under
            // Robolectric.
            shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
            lateinit var account: AccountViewModel
            // onActivity runs on the main thread and gets the same AccountViewModel the activity
            // uses, from its ViewModelStore.
            app.onActivity { account = ViewModelProvider(it)[AccountViewModel::class.java] }
            // The profile refresh begun at sign-in lands before the favorites, so once these show
            // it can no longer put the old photo back.
            rule.waitUntil(20_000) { rule.waitForIdle(); account.state.value.favorites.isNotEmpty() }
            // The system picker answers with the photo.
            click("profile-avatar")
            // Answers the picker the avatar tap started with RESULT_OK and the registered URI.
            app.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
            // The upload has landed once the profile's avatar URL has the prefix the server gives
            // uploaded avatars.
            rule.waitUntil(20_000) { rule.waitForIdle(); account.state.value.profile?.avatar?.startsWith("https://marketplace.example/img/avatars/1-") == true }
        }
    }

    @Test fun emailChangesWithBothCodesAndADeviceIsSignedOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            scroll("profile-hub", "profile-entry-contacts")
            click("profile-entry-contacts")
            click("contact-change-email")
            type("contact-target", "mari.mets@example.com")
            click("contact-send")
            waitFor("contact-source-code")
            // lastCode gives the newest code the backend issued for an address, and !! fails the
            // test if none was sent; both the old and the new address must get one.
            type("contact-source-code", backend.lastCode("mari@example.com")!!)
            type("contact-target-code", backend.lastCode("mari.mets@example.com")!!)
            click("contact-confirm")
            scroll("contact-settings", "contacts-saved")
            // The new address must show somewhere on screen once the change is saved.
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("mari.mets@example.com")).fetchSemanticsNodes().isNotEmpty() }
            click("contacts-back")
            // The seed user's phone session is signed out; this device stays.
            scroll("profile-hub", "account-devices")
            click("account-devices")
            // Revokes device 2, the seed user's other session, and confirms in the dialog.
            click("revoke-2")
            click("confirm-revoke")
            gone("device-list", "profile-device-2")
            // The row marked with the this_device label must still be there after the revoke.
            rule.onNodeWithText(AccountCopy.text("en", "this_device"), substring = true).assertExists()
        }
    }

    @Test fun heartsAskGuestsToSignInAndFillTheFavoritesTab() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Two listings the seed user has not saved yet.
            val ids = listOf(10, 7)
            // As a guest, tapping the heart on listing 10 leads to the sign-in form, which signIn
            // then fills.
            scroll("catalog-feed", "favorite-10")
            click("favorite-10")
            signIn()
            click("nav-catalog")
            // Listing 10 is tapped again after sign-in; the favorites check below passes only if
            // the guest tap saved nothing.
            ids.forEach { id -> scroll("catalog-feed", "favorite-$id"); click("favorite-$id") }
            click("nav-favorites")
            ids.forEach { id -> scroll("favorites", "listing-$id") }
            scroll("favorites", "favorite-${ids[0]}")
            // Tapping the heart inside the favorites tab removes listing 10 there, while 7 stays.
            click("favorite-${ids[0]}")
            gone("favorites", "listing-${ids[0]}")
            scroll("favorites", "listing-${ids[1]}")
        }
    }
}
