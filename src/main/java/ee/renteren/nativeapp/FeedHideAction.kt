/*
 * Hides a listing's feed entry of one kind, then offers an undo notice in a separate coroutine.
 * Signed-in users send a hide request and take its feedback reply as the new feed. Guests change
 * the local choices and save them under the guest preference key.
 */
package ee.renteren.nativeapp

import android.content.SharedPreferences

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ee.renteren.shared.Listing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// Hide the listing's entry of the given kind, then offer to undo it
suspend fun feedHideAction(
    kind: String,
    item: Listing,
    account: AccountViewModel,
    scope: CoroutineScope,
    feed: MutableState<FeedChoices>,
    accountState: State<AccountState>,
    guestPreferences: SharedPreferences,
    notices: SnackbarHostState,
    t: (String) -> String,
) {
    val entity = FeedChoices.entity(item, kind)
    // Checked before hiding, so if the entry was already hidden, the notice offers no undo action.
    val existed = feed.value.values[kind].orEmpty().contains(entity)
    val updated = if (accountState.value.signedIn) {
        val response = account.listingRequest(JSONObject()
            .put("operation", "hide").put("kind", kind).put("id", item.id))
        FeedChoices.parse(response.getJSONObject("feedback"))
    } else {
        feed.value.change(kind, entity, true).also {
            guestPreferences.edit().putString("guest", it.json()).apply()
        }
    }
    feed.value = updated
    // Launched so this function returns while the long notice is still showing.
    scope.launch {
        undoFeedbackAction(notices, t, existed, account, kind, entity, accountState, feed, guestPreferences)
    }
}
