package ee.renteren.nativeapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The app shell: one tab of [NativeNavigation.tabs] at a time over the bottom bar. The catalog tab
 * shows the browse feed, or the listing the feed opened.
 */
@Composable
fun NativeCatalog(googleCallback: String?, acceptGoogleCallback: () -> Unit) {
    val model: CatalogViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    val account: AccountViewModel = viewModel()
    val accountState by account.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val onboarding = remember(account) { OpenOnboardingRef(account) }
    LaunchedEffect(state.language) { account.setLanguage(state.language) }
    // The Google redirect goes to the account once the stored sign-in attempt is restored.
    LaunchedEffect(googleCallback, accountState.restoring) {
        if (googleCallback != null && !accountState.restoring) {
            account.finishGoogle(googleCallback)
            acceptGoogleCallback()
        }
    }
    LaunchedEffect(accountState.googleUrl) {
        val url = accountState.googleUrl ?: return@LaunchedEffect
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            account.googleLaunched()
        } catch (_: ActivityNotFoundException) {
            account.cancelGoogle("google_browser_unavailable")
        }
    }
    val tab = rememberSaveable { mutableStateOf("catalog") }
    val reviewsState = account.reviews.state.collectAsStateWithLifecycle()
    val t: (String) -> String = { BrowseCopy.text(state.language, it) }
    // The configuration is fetched again whenever the app comes back to the foreground.
    LifecycleResumeEffect(model) { model.refreshConfiguration(); onPauseOrDispose {} }
    // Back first leaves an open listing or seller, then returns to the catalog tab; on the feed
    // itself it is left to the system.
    BackHandler(tab.value != "catalog" || state.selectedId != null || state.sellerId != null) {
        if (tab.value != "catalog") tab.value = "catalog" else model.back()
    }
    val open: (NativeNavigation.Destination) -> Unit = { tab.value = it.tab; if (it.section == "reviews") account.reviews.open() }
    Scaffold(
        containerColor = Color.White,
        bottomBar = { WebsiteBottomBar(tab.value, state.configuration.navigationLabels, t) { if (it in NativeNavigation.tabs) tab.value = it } },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        when (tab.value) {
            "catalog" -> when {
                state.selectedId != null -> Box(modifier.testTag("listing-detail"))
                state.sellerId != null -> Box(modifier.testTag("seller-page"))
                else -> BrowseScreen(state, t, modifier, model, open)
            }
            // A protected tab asks a guest to sign in, register or recover first.
            in NativeNavigation.protectedTabs if !accountState.signedIn -> when {
                accountState.onboarding.isNotEmpty() -> OnboardingScreen(accountState, state.language, modifier, account)
                else -> LoginScreen(
                    accountState, state.language, modifier, account::login, account::startGoogle, account::cancelGoogle,
                    "google" in state.configuration.websiteProviders, onboarding,
                )
            }
            "messages" -> ChatScreen(account.chat, state.language, modifier, { tab.value = "catalog"; model.open(it) }, { tab.value = "catalog"; model.openSeller(it) })
            "profile" if reviewsState.value.active -> ReviewScreen(account.reviews, state.language, modifier) { tab.value = "catalog"; model.open(it) }
            else -> Box(modifier.testTag("tab-${tab.value}"))
        }
    }
}
