/*
 * Renders the owner PIN screen from state the caller owns. It reads the owner state, busy flag and
 * message, and writes typed digits and the change flag back into the passed mutable holders.
 * Submitting hands the PIN and setting flag to the view model, then clears the fields. Locking
 * goes through the view model's access object.
 */
package com.talveto.pos.presentation.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talveto.pos.security.OwnerState

/**
 * Holds no state of its own: every value and holder comes from the caller, so recomposition
 * follows changes made anywhere those holders are shared.
 */
internal class OwnerAccessScreenContent(
    private val onBack: () -> Unit,
    private val setting: Boolean,
    private val vm: OwnerAccessViewModel,
    private val state: State<OwnerState>,
    private val pin: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val busy: State<Boolean>,
    private val change: MutableState<Boolean>,
    private val message: State<String?>
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(onBack) { Text("Back") }
            Text("Owner access", style = MaterialTheme.typography.headlineMedium)
            Text("Staff can take sales and prepare orders. An owner PIN protects refunds, cash-up, reports, menu editing and settings on this device. Configure each tablet separately.")
            // Checks configured before approved, so the unconfigured text wins even if approved is
            // also true.
            Text(
                if (!state.value.configured) "Protection is not enabled yet. Choose and safely store a PIN you can remember; do not clear app data if you forget it."
                else if (state.value.approved) "Owner session is active. It locks after five minutes or when you leave the app."
                else "Staff mode. Enter the owner PIN for protected actions."
            )
            state.value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The PIN entry shows in staff mode or whenever setting is true, so an approved owner
            // sees it only while setting a PIN.
            if (!state.value.approved || setting) {
                OutlinedTextField(
                    value = pin.value,
                    onValueChange = { pin.value = it.filter(Char::isDigit).take(12) },
                    label = { Text(if (setting) "New owner PIN" else "Owner PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                if (setting) {
                    // Uses the same digit filter and cap as the PIN field, so both values can be
                    // compared exactly.
                    OutlinedTextField(
                        value = confirmation.value,
                        onValueChange = { confirmation.value = it.filter(Char::isDigit).take(12) },
                        label = { Text("Confirm PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                }
                // Enabled only when not busy, the PIN has at least six digits and, when setting,
                // the confirmation matches. For example, "123456" against "123455" stays disabled.
                // Fields and the change flag are cleared right after the call, without waiting for
                // a result.
                Button(
                    onClick = {
                        vm.submit(pin.value, setting)
                        pin.value = ""; confirmation.value = ""; change.value = false
                    },
                    enabled = !busy.value &&
                            pin.value.length >= 6 &&
                            (!setting || pin.value == confirmation.value)
                ) { Text(if (busy.value) "🍨 Security..." else if (setting) "Enable protection" else "Unlock") }
            }
            if (state.value.configured && state.value.approved) {
                // Also resets the change flag, so leaving the owner session drops any pending PIN
                // change.
                Button({ vm.access.lock(); change.value = false }) { Text("Lock now") }
                OutlinedButton({ change.value = true }) { Text("Change owner PIN") }
            }
            // Shown last, under all controls, whenever the message is not null.
            message.value?.let { Text(it) }
        }
    }
}
