/*
 * Draws the tablet's account form from state holders and values the caller owns, so each field
 * writes straight into a caller's MutableState and shows the new text once the caller recomposes.
 * The screen branches on whether syncState has a username: a linked tablet gets continue and
 * sign-out controls, and any other tablet gets the sign-in or sign-up form. Sign-in, sign-up and
 * offline use all go through model, with onContinue passed on as the completion callback. The
 * email code is requested here, in a coroutine on scope. The four small composables at the end
 * supply fixed sign-out confirmation texts.
 */
package com.talveto.pos.presentation.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talveto.pos.owner.OwnerSyncState
import com.talveto.pos.presentation.components.QrImage
import com.talveto.pos.presentation.components.StalliGuide
import com.talveto.pos.presentation.components.StalliPose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The account form of [AccountWelcomeScreen]: sign in or create the business account and link this
 * tablet, continue offline, or, once linked, continue or sign this tablet out. The fields the
 * registration policy asks for (invitation, authenticator code, email code) appear only when asked.
 */
@Composable
internal fun AccountWelcomeScreenContent(
    onContinue: () -> Unit,
    organisation: MutableState<String>,
    pin: MutableState<String>,
    username: MutableState<String>,
    email: MutableState<String>,
    scope: CoroutineScope,
    model: OwnerSyncViewModel,
    url: MutableState<String>,
    mfaSecret: String,
    deviceName: String,
    syncState: OwnerSyncState,
    accountBusy: Boolean,
    confirmLogout: MutableState<Boolean>,
    policyLoaded: Boolean,
    registrationEnabled: Boolean,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    emailRequired: Boolean,
    busy: MutableState<Boolean>,
    challenge: MutableState<String>,
    emailCode: MutableState<String>,
    failure: MutableState<String?>,
    invitationRequired: Boolean,
    invitationCode: MutableState<String>,
    mfaRequired: Boolean,
    mfaCode: MutableState<String>,
    policyError: String?,
    attempts: MutableIntState,
    error: String?,
) {
    // Local mode flag, where false means sign in and true means create an account.
    // rememberSaveable keeps it across configuration changes, and switching modes keeps every
    // field's typed value.
    var creating by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StalliGuide("Welcome to Stally.", "Link this tablet to your business account, or start selling offline.", StalliPose.Welcome)
        // A non-blank username in syncState marks the tablet as linked, and a blank or empty one
        // shows the form instead.
        if (syncState.username.isNotBlank()) {
            Text("${syncState.business} · ${syncState.username}", style = MaterialTheme.typography.titleMedium)
            Text("This tablet is linked to your business account.")
            Button(onClick = onContinue, enabled = !accountBusy) { Text("Continue") }
            // This only sets confirmLogout to true and signs nothing out itself; both buttons stay
            // disabled while accountBusy is true.
            OutlinedButton(onClick = { confirmLogout.value = true }, enabled = !accountBusy) { Text("Sign out of this tablet") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } else {
            // Trimming on every keystroke removes outer whitespace at once, so a space typed at
            // the end disappears straight away and the stored address never starts or ends with
            // whitespace.
            OutlinedTextField(url.value, { url.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Account service address") }, singleLine = true)
            when {
                // A policy error is shown instead of the loading message, and with neither an
                // error nor a pending load nothing appears here.
                policyError != null -> {
                    Text(policyError, color = MaterialTheme.colorScheme.error)
                    // Try again only increments attempts, for example from 0 to 1; any retry
                    // depends on code that observes this counter.
                    TextButton(onClick = { attempts.intValue++ }) { Text("Try again") }
                }
                !policyLoaded -> Text("Checking the account service…")
            }
            if (creating) OutlinedTextField(organisation.value, { organisation.value = it }, Modifier.fillMaxWidth(), label = { Text("Business name") }, singleLine = true)
            OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true)
            if (creating) {
                OutlinedTextField(confirmPassword.value, { confirmPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Confirm password") },
                    visualTransformation = PasswordVisualTransformation(), singleLine = true)
                // The invitation field appears only when creating and required, yet
                // invitationCode.value is still passed to signIn in sign-in mode.
                if (invitationRequired) OutlinedTextField(invitationCode.value, { invitationCode.value = it }, Modifier.fillMaxWidth(), label = { Text("Invitation code") }, singleLine = true)
                // The sign-up sends this secret with the first code, so the authenticator app must hold it first.
                if (invitationRequired && mfaRequired) {
                    Text("Add this key to your authenticator app: $mfaSecret")
                    // The otpauth URI uses the trimmed username as its label and the same
                    // mfaSecret that signIn later receives, so the scanned key matches the sent
                    // one.
                    QrImage("otpauth://totp/Stally:${username.value.trim()}?secret=$mfaSecret&issuer=Stally", Modifier.size(200.dp), "Authenticator key QR code")
                }
                if (emailRequired) {
                    OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
                    // Disabled while a request runs or the email is blank; busy is set before
                    // launching so a second tap cannot start a parallel request, and an old
                    // failure is cleared first.
                    OutlinedButton(enabled = !busy.value && email.value.isNotBlank(), onClick = {
                        busy.value = true
                        failure.value = null
                        scope.launch {
                            try {
                                // Once the returned challenge is non-blank, the button reads Send
                                // a new code and the email code field appears.
                                challenge.value = model.sync.requestEmailCode(url.value, email.value)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so the coroutine ends as cancelled
                                // instead of showing a failure, and finally still resets busy.
                                throw e
                            } catch (e: Exception) {
                                // A null exception message falls back to a fixed text.
                                failure.value = e.message ?: "The code could not be sent."
                            } finally {
                                busy.value = false
                            }
                        }
                    }) { Text(if (challenge.value.isBlank()) "Email me a code" else "Send a new code") }
                    if (challenge.value.isNotBlank()) OutlinedTextField(emailCode.value, { emailCode.value = it }, Modifier.fillMaxWidth(), label = { Text("Email code") }, singleLine = true)
                }
            }
            // This field shows in both modes whenever the policy requires it, unlike the key and
            // QR code above, which also need creating and an invitation requirement.
            if (mfaRequired) OutlinedTextField(mfaCode.value, { mfaCode.value = it }, Modifier.fillMaxWidth(), label = { Text("Authenticator code") }, singleLine = true)
            failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // A mismatch counts only when creating; password abc with an empty confirmation is a
            // mismatch, so the button is disabled, but the message waits until the confirmation
            // has text.
            val mismatch = creating && password.value != confirmPassword.value
            if (mismatch && confirmPassword.value.isNotEmpty()) Text("The passwords don’t match.", color = MaterialTheme.colorScheme.error)
            // Submitting needs a loaded policy, no mismatch and, when creating, open registration;
            // takeIf sends a null organisation in sign-in mode, the only argument that depends on
            // the mode.
            Button(
                enabled = !accountBusy && policyLoaded && !mismatch && (!creating || registrationEnabled),
                onClick = {
                    model.signIn(
                        url.value, username.value, password.value, mfaCode.value,
                        organisation.value.takeIf { creating }, deviceName, invitationCode.value, mfaSecret,
                        email.value, challenge.value, emailCode.value, done = onContinue,
                    )
                },
            ) { Text(if (accountBusy) "Linking this tablet…" else if (creating) "Create account" else "Sign in") }
            // Waits for the policy so the notice is not shown while it is still loading.
            if (creating && policyLoaded && !registrationEnabled) Text("New accounts are not open on this service yet.")
            TextButton(onClick = { creating = !creating }) {
                Text(if (creating) "I already have an account" else "Create a business account")
            }
            // Offline stays available whatever the policy state and is blocked only while
            // accountBusy is true.
            OutlinedButton(onClick = { model.offline(onContinue) }, enabled = !accountBusy) { Text("Continue offline") }
        }
    }
}

/**
 * Fixed texts for a sign-out confirmation; none of them reads any state.
 */
@Composable
internal fun ConfirmLogoutButtonText() = Text("Sign out")

@Composable
internal fun ConfirmLogoutDismissText() = Text("Cancel")

@Composable
internal fun ConfirmLogoutTitle() = Text("Sign out of this tablet?")

@Composable
internal fun ConfirmLogoutText() =
    Text("This tablet stops syncing with your business account. Its menu and sales stay saved here.")
