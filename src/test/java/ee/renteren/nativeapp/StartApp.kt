package ee.renteren.nativeapp

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import ee.renteren.stubs.StandInBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-in backend on a free port, launches the real
 * MainActivity against it under Robolectric, prints the texts of the first screen and writes
 * target/start.png. Named so that the normal test run skips it:
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() = StandInBackend().start().use { backend ->
        System.setProperty("renteren.api", backend.baseUrl)
        println("stand-in backend: ${backend.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use {
            val listing = SemanticsMatcher("a listing") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("listing-") == true }
            rule.waitUntil(15_000) { rule.onAllNodes(listing).fetchSemanticsNodes().isNotEmpty() }
            rule.waitForIdle()
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
            val image = rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
            File("target/start.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/start.png")
        }
    }
}
