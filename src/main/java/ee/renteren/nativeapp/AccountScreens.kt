/*
 * Draws the sign-in screen and formats device timestamps. LoginScreen keeps the typed email, the
 * password and the visibility toggle as local Compose state. It reads the busy, restoring,
 * googlePending and error flags from AccountState and reports what the user does only through its
 * callbacks; it never changes AccountState itself. All visible text comes from AccountCopy,
 * OnboardingCopy or HelpCopy, looked up by key for the given language. formatDeviceTime turns an
 * ISO-8601 instant string into a short localized date-time in the device's time zone, or returns a
 * dash if parsing fails.
 */
package ee.renteren.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The Google controls appear only when googleEnabled is true, and the help button only when help
 * is non-null. With the defaults, neither is shown and the Google callbacks are no-ops.
 */
@Composable
fun LoginScreen(
    state: AccountState,
    language: String,
    modifier: Modifier,
    login: (String, String) -> Unit,
    google: () -> Unit = {},
    cancelGoogle: () -> Unit = {},
    googleEnabled: Boolean = false,
    onboarding: (String) -> Unit = {},
    help: (() -> Unit)? = null
) {
    // Every label is a key looked up for the current language; state.error is passed through the
    // same lookup further down.
    val t = { key: String -> AccountCopy.text(language, key) }
    // Only the email uses rememberSaveable, so it survives recreation such as rotation. The
    // password and the show toggle use plain remember, so they reset, and the password never goes
    // into saved instance state.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Hides the soft keyboard before calling login. The lambda reads the email and password state
    // at the moment it is invoked, so the Done key and the button both send the latest text.
    val submit = { keyboard?.hide(); login(email, password) }
    // imePadding sits before verticalScroll so the fields can be scrolled above an open keyboard.
    // Padding comes after the scroll, so the 24dp inset scrolls along with the content.
    Column(
        modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Surface(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(22.dp),
            RenterenDesign.pale,
            content = accountScreenLayout
        )
        Text(
            t("welcome"),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )
        Text(t("login_hint"), color = Color(0xFF637B85), style = MaterialTheme.typography.bodyLarge)
        if (googleEnabled) {
            // While a Google sign-in is pending, a waiting message and a cancel button replace the
            // Google button. Cancel stays disabled while state.busy is set.
            if (state.googlePending) {
                Text(t("google_waiting"), modifier = Modifier.testTag("google-pending"))
                TextButton(cancelGoogle, enabled = !state.busy) { Text(t("cancel")) }
            } else {
                // Disabled whenever state.busy or state.restoring is true.
                OutlinedButton(
                    onClick = google,
                    enabled = !state.busy && !state.restoring,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("google-signin"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.White,
                        contentColor = RenterenDesign.ink
                    )
                ) {
                    Image(
                        painterResource(R.drawable.google_g),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(t("google_signin"), fontWeight = FontWeight.SemiBold)
                    // This spinner depends only on state.busy, not on which sign-in started. A
                    // password login in progress therefore shows spinners on both this button and
                    // the submit button.
                    if (state.busy) {
                        Spacer(Modifier.width(10.dp))
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HorizontalDivider(Modifier.weight(1f))
                Text(t("or"), color = Color(0xFF637B85))
                HorizontalDivider(Modifier.weight(1f))
            }
        }
        // Input is truncated on every edit, so pasting 300 characters keeps the first 254. The
        // field is locked while busy or while a Google sign-in is pending.
        OutlinedTextField(
            email,
            { email = it.take(254) },
            label = { Text(t("login")) },
            enabled = !state.busy && !state.googlePending,
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
                autoCorrectEnabled = false
            ),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login-identity")
        )
        // Same truncation rule with a 512-character cap. A pasted 600-character password keeps
        // only its first 512 characters, and that is what login receives.
        OutlinedTextField(
            password,
            { password = it.take(512) },
            label = { Text(t("password")) },
            enabled = !state.busy && !state.googlePending,
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            visualTransformation = if (show) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            trailingIcon = {
                IconButton(
                    onClick = { show = !show }
                ) {
                    // The icon shows what a tap will do: eye-off while the password is visible,
                    // eye while it is masked. The content description follows the same toggle.
                    Icon(
                        if (show) {
                            Icons.Outlined.VisibilityOff
                        } else {
                            Icons.Outlined.Visibility
                        },
                        t(if (show) "hide_password" else "show_password")
                    )
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                autoCorrectEnabled = false
            ),
            keyboardActions = KeyboardActions(onDone = {
                if (!state.busy &&
                    email.isNotBlank() &&
                    password.isNotEmpty()
                ) {
                    // The Done key repeats the submit button's guards except googlePending. That
                    // check is not needed here, because the field is disabled while a Google
                    // sign-in is pending, so Done cannot fire then.
                    submit()
                }
            }),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login-password")
        )
        // The error value is treated as a copy key and is shown between the fields and the submit
        // button.
        state.error?.let {
            Text(
                t(it),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("account-error")
            )
        }
        // Email must be non-blank, but the password only needs to be non-empty. An email of "  "
        // keeps the button disabled, while a password of " " enables it.
        Button(
            submit,
            enabled = !state.busy && !state.googlePending &&
                email.isNotBlank() &&
                password.isNotEmpty(),
            shape = RoundedCornerShape(16.dp),
            colors = renterenActionColors(),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .testTag("login-submit")
        ) {
            // While busy, a spinner replaces the label. The button is also disabled then, so a
            // second tap cannot start another login.
            if (state.busy) {
                CircularProgressIndicator(
                    Modifier.size(22.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(t("signin"), fontWeight = FontWeight.Bold)
            }
        }
        // Registration and recovery both go through the same onboarding callback; the string
        // argument tells the caller which flow to start.
        OutlinedButton(
            onClick = { onboarding("register") },
            enabled = !state.busy && !state.googlePending,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login-register")
        ) {
            Text(OnboardingCopy.text(language, "register"))
        }
        // The help entry is shown only when a help callback was supplied, and tapping it simply
        // invokes that callback.
        help?.let {
            TextButton(
                onClick = it,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("login-help")
            ) {
                Icon(
                    Icons.Outlined.SupportAgent,
                    contentDescription = null
                )
                Spacer(Modifier.width(8.dp))
                Text(HelpCopy.text(language, "help"))
            }
        }
        // Unlike help, recovery is disabled while busy or while a Google sign-in is pending.
        TextButton(
            onClick = { onboarding("recover") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login-recover"),
            enabled = !state.busy && !state.googlePending
        ) {
            Text(OnboardingCopy.text(language, "recover"))
        }
    }
}

/**
 * Instant.parse accepts only ISO-8601 instants. Any exception in parsing or formatting yields the
 * dash instead of propagating. The output uses the SHORT style for the given language tag in the
 * device's current time zone, so the same input can print differently on different devices.
 */
fun formatDeviceTime(value: String, language: String): String = runCatching {
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(language))
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrDefault("—")
