/*
 * Shows the hidden notice and, if its undo action is tapped, reverses a feed hide. Guests clear
 * the local entry and save the guest preference again. Signed-in users send a restore request and
 * take the returned feedback. Failures other than cancellation show an error notice instead.
 */
package ee.renteren.nativeapp

import android.content.SharedPreferences

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.concurrent.CancellationException

import org.json.JSONObject

// Show the "hidden" notice and, if undo is tapped, restore the hidden entry
suspend fun undoFeedbackAction(
    notices: SnackbarHostState,
    t: (String) -> String,
    existed: Boolean,
    account: AccountViewModel,
    kind: String,
    entity: Int,
    accountState: State<AccountState>,
    feed: MutableState<FeedChoices>,
    guestPreferences: SharedPreferences,
) {
    // When existed is true, no action label is passed, so only dismissal is possible and the
    // result is never ActionPerformed.
    val undo = notices.showSnackbar(
        t("hidden"),
        if (existed) null else t("undo"),
        withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
    if (undo == SnackbarResult.ActionPerformed) {
        try {
            val updated = if (!accountState.value.signedIn) {
                // A guest undo changes nothing server-side; simply forget the local hide
                feed.value.change(kind, entity, false).also {
                    guestPreferences.edit().putString("guest", it.json()).apply()
                }
            } else {
                val response = account.listingRequest(
                    JSONObject().put("operation", "restore").put("kind", kind).put("entity", entity))
                FeedChoices.parse(response.getJSONObject("feedback"))
            }
            feed.value = updated
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            notices.showSnackbar(t("action_error"))
        }
    }
}
