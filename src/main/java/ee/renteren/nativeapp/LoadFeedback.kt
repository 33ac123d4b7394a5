/*
 * Loads feed choices into feed. A signed-in account restores them from the server's feedback
 * object through a restore_all listing request, while a guest gets a default FeedChoices() and its
 * stored "guest" preference is removed.
 */
package ee.renteren.nativeapp

import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun loadFeedback(
    account: AccountViewModel,
    notices: SnackbarHostState,
    t: (String) -> String,
    accountState: State<AccountState>,
    guestPreferences: SharedPreferences,
    feed: MutableState<FeedChoices>,
) {
    try {
        val choices = if (accountState.value.signedIn) {
            val data = account.listingRequest(JSONObject().put("operation", "restore_all"))
            FeedChoices.parse(data.getJSONObject("feedback"))
        } else {
            FeedChoices().also { guestPreferences.edit().remove("guest").apply() }
        }
        // feed is set only after the choices are built, so any failure keeps the old value and
        // shows the translated action_error notice.
        feed.value = choices
    } catch (exception: CancellationException) {
        // Cancellation must reach the caller instead of showing an error.
        throw exception
    } catch (exception: Exception) { notices.showSnackbar(t("action_error")) }
}
