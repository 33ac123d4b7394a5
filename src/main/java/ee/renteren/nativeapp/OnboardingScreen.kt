/*
 * Runs a two-stage account flow, either registration or recovery, chosen by state.onboarding. With
 * no challenge in AccountState, only an email field is shown, and it calls model.requestCode. Once
 * a challenge exists, the screen shows the code, password, name and consent inputs, and submitting
 * calls model.completeAccount. Local field state is keyed to the mode, the challenge token or the
 * policy version, so it resets when any of them changes. A once-per-second clock drives the expiry
 * and resend countdowns and gates the submit button, while the `document` string opens the terms
 * or privacy dialog.
 */
package ee.renteren.nativeapp

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

@Composable
fun OnboardingScreen(state: AccountState, language: String, modifier: Modifier, model: AccountViewModel) {
    // Looks up localized text in OnboardingCopy for the current language; the mode string itself
    // and any error code in state.error are also used directly as keys.
    fun copy(key: String) = OnboardingCopy.text(language, key)
    val challenge = state.challenge
    // Any mode other than "register" takes the recovery path, which shows the "recovery_hint" text
    // and the "reset" button.
    val registering = state.onboarding == "register"
    // Email and name use rememberSaveable keyed on the mode, so they survive configuration changes
    // but are cleared when switching between registration and recovery.
    var email by rememberSaveable(state.onboarding) { mutableStateOf("") }
    var name by rememberSaveable(state.onboarding) { mutableStateOf("") }
    // The code entry is cleared whenever the challenge token changes, so a new challenge starts
    // with an empty code.
    var code by remember(challenge?.token) { mutableStateOf("") }
    // Passwords use plain remember, so they are not saved into instance state; they still reset
    // when the mode changes.
    var password by remember(state.onboarding) { mutableStateOf("") }
    var confirmation by remember(state.onboarding) { mutableStateOf("") }
    // Consent resets when the policy version changes, so acceptance must be given again for a
    // newly loaded version.
    var accepted by remember(state.policy?.version) { mutableStateOf(false) }
    var newsletter by remember { mutableStateOf(false) }
    var document by remember { mutableStateOf("") }
    // Milliseconds from SystemClock.elapsedRealtime(); challenge.expiresAt and resendAt are
    // compared against this, so they must be on the same clock.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }

    // Refreshes the clock every second for the expiry and resend countdowns.
    LaunchedEffect(challenge?.token) {
        // The loop is cancelled and restarted when the challenge token changes, and it is
        // cancelled when the screen leaves composition.
        while (true) {
            now = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }

    // Leaving is ignored while a request is busy; otherwise an empty mode is passed to
    // openOnboarding.
    fun back() {
        if (!state.busy) model.openOnboarding("")
    }

    // System back goes through the same busy guard as the toolbar button.
    BackHandler(onBack = ::back)
    Column(
        modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("onboarding"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = ::back, enabled = !state.busy, modifier = Modifier.testTag("onboarding-back")) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, UiCopy.text(language, "back"))
            }
            RenterenWordmark()
        }
        Text(copy(state.onboarding), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // The googleVerified hint takes priority over the register or recovery hint.
        Text(copy(if (challenge?.googleVerified == true) "profile_hint" else if (registering) "signup_hint" else "recovery_hint"), color = RenterenDesign.muted)

        if (challenge == null) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.take(254) },
                modifier = Modifier.fillMaxWidth().testTag("onboarding-email"),
                label = { Text(copy("email")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false),
                enabled = !state.busy,
                shape = RoundedCornerShape(16.dp),
            )
            // The only local check before sending is that the text contains '@'.
            Button(
                onClick = { model.requestCode(email) },
                enabled = !state.busy && email.contains('@'),
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("onboarding-send"),
                shape = RoundedCornerShape(16.dp),
                colors = renterenActionColors(),
            ) { Text(copy("send")) }
        } else {
            Surface(color = RenterenDesign.pale, shape = RoundedCornerShape(16.dp)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(challenge.email, fontWeight = FontWeight.SemiBold)
                    Text(copy(if (challenge.googleVerified) "google_verified" else "sent"), style = MaterialTheme.typography.bodySmall)
                    // Whole seconds left, clamped at 0; for example, expiresAt - now = 125_400
                    // gives 125, shown as "2:05", and any negative difference gives the expired
                    // text.
                    val remaining = ((challenge.expiresAt - now) / 1_000).coerceAtLeast(0)
                    val expiry = if (remaining > 0) {
                        "${copy("expires")}: ${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')}"
                    } else {
                        copy("code_expired")
                    }
                    Text(expiry, modifier = Modifier.testTag("onboarding-expiry"), color = if (remaining > 0) RenterenDesign.muted else MaterialTheme.colorScheme.error)
                }
            }
            // A googleVerified challenge skips the code field and resend, and also the password
            // fields below.
            if (!challenge.googleVerified) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth().testTag("onboarding-code"),
                    label = { Text(copy("code")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    enabled = !state.busy,
                    shape = RoundedCornerShape(16.dp),
                )
                // Resend requests a code again for the challenge's email and stays disabled until
                // now reaches resendAt.
                TextButton(
                    onClick = { model.requestCode(challenge.email) },
                    enabled = !state.busy && now >= challenge.resendAt,
                    modifier = Modifier.testTag("onboarding-resend"),
                ) {
                    // The countdown adds one second to the truncated value, so 4_300 ms left shows
                    // "5 s"; it becomes null, dropping the suffix, once now reaches resendAt.
                    val seconds = ((challenge.resendAt - now) / 1_000 + 1).takeIf { now < challenge.resendAt }
                    Text(copy("resend") + (seconds?.let { " · $it s" } ?: ""))
                }
            }
            if (registering) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(50) },
                    modifier = Modifier.fillMaxWidth().testTag("onboarding-name"),
                    label = { Text(copy("name")) },
                    singleLine = true,
                    enabled = !state.busy,
                    shape = RoundedCornerShape(16.dp),
                )
            }
            if (!challenge.googleVerified) {
                // The confirmation field gets an empty hint, so NativeNewPassword shows no
                // supporting text for it.
                NativeNewPassword(password, { password = it }, copy("password"), copy("password_hint"), "onboarding-password", !state.busy)
                NativeNewPassword(confirmation, { confirmation = it }, copy("confirm"), "", "onboarding-confirm", !state.busy)
            }
            if (registering) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Both document buttons stay disabled until a policy is loaded; setting
                    // `document` opens the dialog at the end of this function.
                    TextButton(onClick = { document = "terms" }, enabled = state.policy != null, modifier = Modifier.weight(1f).testTag("onboarding-terms")) { Text(copy("terms")) }
                    TextButton(onClick = { document = "privacy" }, enabled = state.policy != null, modifier = Modifier.weight(1f)) { Text(copy("privacy")) }
                }
                if (state.policyLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // A retry button appears only when loading finished without a policy.
            if (registering && state.policy == null && !state.policyLoading) {
                OutlinedButton(onClick = model::loadPolicy) { Text(copy("refresh")) }
            }
            if (registering) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Consent cannot be ticked until a policy is loaded, which keeps `done` false
                    // when registering.
                    Checkbox(checked = accepted, onCheckedChange = { accepted = it }, enabled = !state.busy && state.policy != null, modifier = Modifier.testTag("onboarding-accept"))
                    Text(copy("accept"), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Checkbox(checked = newsletter, onCheckedChange = { newsletter = it }, enabled = !state.busy, modifier = Modifier.testTag("onboarding-newsletter"))
                    Text(copy("newsletter"), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                }
            }
            // `&&` binds tighter than `||`, so registration needs acceptance with no policy load
            // in progress, and a non-Google challenge needs six digits, a password that passes
            // validNewPassword, and a non-empty confirmation, which is not compared to the
            // password here. Any registration with the policy still loading, or an expired clock
            // or error, disables submission.
            val done = !state.busy &&
                now < challenge.expiresAt &&
                state.error != "code_expired" &&
                (!registering || accepted && !state.policyLoading) &&
                (challenge.googleVerified || code.length == 6 && validNewPassword(password) && confirmation.isNotEmpty())
            Button(
                onClick = {
                    model.completeAccount(code, password, confirmation, name, accepted, newsletter)
                },
                enabled = done,
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("onboarding-complete"),
                shape = RoundedCornerShape(16.dp),
                colors = renterenActionColors(),
            ) { Text(copy(if (registering) "register" else "reset")) }
        }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let {
            // The error string is shown through copy, so it is treated as a localization key.
            Text(copy(it), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("onboarding-error"))
        }
        // For a consent error during registration, the user is offered a policy reload so that
        // consent can be given again.
        if (state.error == "consent_required" && registering) {
            TextButton(onClick = model::loadPolicy, enabled = !state.busy && !state.policyLoading) { Text(copy("refresh")) }
        }
        // An expired googleVerified challenge has no resend or code path, so the only way forward
        // offered is going back to sign in.
        if (challenge != null && challenge.googleVerified && now >= challenge.expiresAt) {
            TextButton(onClick = ::back) { Text(copy("signin")) }
        }
        Spacer(Modifier.height(16.dp))
    }

    // The dialog is shown while `document` holds "terms" or "privacy"; both dismissal and the
    // close button clear it.
    if (document.isNotEmpty()) {
        Dialog(
            onDismissRequest = { document = "" },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Surface(
                Modifier.fillMaxSize().systemBarsPadding(),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(copy(document), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        IconButton(onClick = { document = "" }, modifier = Modifier.testTag("onboarding-document-close")) {
                            Icon(Icons.Outlined.Close, copy("close"))
                        }
                    }
                    // The notice is shown for terms in any language other than "et".
                    if (document == "terms" && language != "et") {
                        Text(copy("original_terms"), color = RenterenDesign.muted)
                    }
                    Text(
                        if (document == "terms") state.policy?.terms.orEmpty() else state.policy?.privacy.orEmpty(),
                        Modifier.verticalScroll(rememberScrollState()).testTag("onboarding-document"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Builds a password field with a show and hide toggle, capping input at 30 characters before
 * calling `change`, and shows the hint as supporting text only when it is non-empty. Visibility is
 * remembered per call site, so each field toggles on its own.
 */
@Composable
private fun NativeNewPassword(
    value: String,
    change: (String) -> Unit,
    label: String,
    hint: String,
    tag: String,
    enabled: Boolean,
) {
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = { change(it.take(30)) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        supportingText = hint.takeIf(String::isNotEmpty)?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The toggle's content description reuses the field label.
                Icon(if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, label)
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
    )
}
