package ee.renteren.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException

@Composable
private fun ShopMessageImage(
    session: ShopSession,
    shop: Int,
    id: String,
    t: (String) -> String,
) {
    // Image bytes are loaded through the session; a failed load shows a retry button.
    val bytes = remember(shop, id) { mutableStateOf<ByteArray?>(null) }
    // Not keyed on shop or id, so a stale error survives a key change until the restarted effect
    // clears it.
    val error = remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(shop, id, retry) {
        error.value = false
        try {
            bytes.value = session.image(shop, id)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate so that a key change or leaving composition
            // ends the load quietly instead of showing the retry button.
            throw e
        } catch (e: Exception) {
            error.value = true
        }
    }
    when {
        // Bumping retry changes an effect key, which restarts the load.
        error.value -> TextButton(onClick = { retry++ }) { Text(t("retry")) }
        // Null means still loading.
        bytes.value == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        else -> AsyncImage(
            model = bytes.value,
            contentDescription = t("photo"),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 280.dp),
        )
    }
}
