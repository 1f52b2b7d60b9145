/*
 * Shows the first-run account-linking screen: it collects the view model's sync state, busy flag
 * and error, and keeps the form fields in local Compose state. A keyed effect fetches the server's
 * registration policy whenever the URL or the retry counter changes. All the state and the view
 * model are handed to AccountWelcomeScreenContent. A confirmation dialog, opened through
 * confirmLogout, clears some fields and then calls model.logout().
 */
package com.talveto.pos.presentation.owner

import android.os.Build
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talveto.pos.BuildConfig
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException

/**
 * First-run screen that links this device to an owner account.
 *
 * [onContinue] moves past the screen.
 */
@Composable
fun AccountWelcomeScreen(onContinue: () -> Unit, model: OwnerSyncViewModel = hiltViewModel()) {
    // Lifecycle-aware collection stops reading these flows while the screen is below STARTED and
    // resumes when it returns.
    val syncState by model.sync.state.collectAsStateWithLifecycle()
    val accountBusy by model.accountBusy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()

    // rememberSaveable values survive configuration changes. Plain remember values, such as the
    // passwords and codes, reset when the activity is recreated.
    val organisation = rememberSaveable { mutableStateOf("") }
    // The initial value is read only on first composition, so later changes to syncState.url do
    // not reach this field. A blank stored URL falls back to BuildConfig.ACCOUNT_SERVICE_URL.
    val url = rememberSaveable { mutableStateOf(syncState.url.ifBlank { BuildConfig.ACCOUNT_SERVICE_URL }) }
    val username = rememberSaveable { mutableStateOf(syncState.username) }
    val pin = rememberSaveable { mutableStateOf("") }
    // Cut to 80 characters, and replaced with "My tablet" if Build.MODEL is blank.
    val deviceName = remember { Build.MODEL.take(80).ifBlank { "My tablet" } }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val mfaCode = remember { mutableStateOf("") }
    val invitationCode = remember { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val challenge = remember { mutableStateOf("") }
    val emailCode = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    var emailRequired by remember { mutableStateOf(false) }
    var invitationRequired by remember { mutableStateOf(false) }
    var registrationEnabled by remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Random 32-character base-32 secret, generated once per composition.
    val mfaSecret = remember {
        // With 32 symbols, nextInt(32) picks each one evenly. Each character carries 5 bits, so 32
        // characters give 160 bits.
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val random = SecureRandom()
        (1..32).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    // Starts true so MFA is assumed until a loaded policy says otherwise.
    var mfaRequired by remember { mutableStateOf(true) }
    var policyLoaded by remember { mutableStateOf(false) }
    var policyError by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key: raising its value reruns the policy load even when the URL is
    // unchanged.
    val attempts = remember { mutableIntStateOf(0) }
    // Reloads the registration policy whenever the URL changes or another attempt is requested.
    LaunchedEffect(url.value, attempts.intValue) {
        // Until the new policy arrives, policyLoaded stays false, and any earlier challenge and
        // email code are dropped.
        policyLoaded = false
        policyError = null
        challenge.value = ""
        emailCode.value = ""
        try {
            val policy = model.sync.registrationPolicy(url.value)
            mfaRequired = policy.mfaRequired
            emailRequired = policy.emailRequired
            invitationRequired = policy.invitationRequired
            registrationEnabled = policy.enabled
            policyLoaded = true
        } catch (caught: CancellationException) {
            throw caught
        } catch (_: Exception) {
            // On failure, the earlier policy flags are kept but policyLoaded stays false.
            policyError = "We couldn’t connect. Check your internet connection and try again."
        }
    }
    Surface(Modifier.fillMaxSize()) {
        // The arguments are positional, so their order must match the content function's
        // parameters.
        AccountWelcomeScreenContent(
            onContinue, organisation, pin, username, email, scope, model, url, mfaSecret, deviceName,
            syncState, accountBusy, confirmLogout, policyLoaded, registrationEnabled, password,
            confirmPassword, emailRequired, busy, challenge, emailCode, failure, invitationRequired,
            invitationCode, mfaRequired, mfaCode, policyError, attempts, error,
        )
    }
    // On confirm, organisation and both password fields are cleared before logging out. PIN,
    // username and email are kept.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout.value = false
                    organisation.value = ""
                    password.value = ""
                    confirmPassword.value = ""
                    model.logout()
                }) { ConfirmLogoutButtonText() }
            },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { ConfirmLogoutDismissText() } },
            title = { ConfirmLogoutTitle() },
            text = { ConfirmLogoutText() },
        )
    }
}
