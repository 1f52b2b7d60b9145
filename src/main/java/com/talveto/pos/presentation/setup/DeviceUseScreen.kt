/*
 * Shows a setup screen that asks whether the device is used for Sales, Kitchen or Both. When a
 * role is already saved, it first shows a checking state for 2.5 seconds. After that, if the
 * device is connected as a client or is hosting at least one client, it calls onContinue by
 * itself. Otherwise it shows a button to continue with the last-used choice, plus three choice
 * buttons that pass their label to onChoose. Every button is disabled while isChoosingRole is
 * true.
 */
package com.talveto.pos.presentation.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.network.ConnectionStatus
import com.talveto.pos.presentation.components.Stalli
import com.talveto.pos.presentation.components.StalliPose
import kotlinx.coroutines.delay

@Composable
fun DeviceUseScreen(
    state: SetupUiState,
    onChoose: (String) -> Unit,
    onContinue: () -> Unit,
) {
    // remember keeps this flag across recompositions, so the checking phase runs again only when
    // the screen leaves and re-enters composition.
    var checking by remember { mutableStateOf(true) }
    // Keyed on Unit, so the effect runs once per entry and reads state.role only at that moment; a
    // later role change does not restart or shorten the wait.
    LaunchedEffect(Unit) {
        // No wait when no role has been saved yet
        delay(if (state.role == DeviceRole.UNSET) 0 else 2_500)
        checking = false
    }
    // Either side of the link counts: the client reports CONNECTED, or the server has at least one
    // connected client.
    val hasExistingConnection = state.clientState.status == ConnectionStatus.CONNECTED ||
        state.serverState.connectedClients > 0
    // Keyed on both values, so the effect re-runs whenever checking ends or the connection flag
    // changes. If the connection drops and returns after checking, onContinue is called again.
    LaunchedEffect(checking, hasExistingConnection) {
        if (!checking && hasExistingConnection) onContinue()
    }

    // Example: with a blank preferredUse, localMode false and role KITCHEN_CLIENT, the result is
    // "Kitchen". With localMode true it is "Both" for any role. With role UNSET it is "", which
    // hides the continue button.
    val preferredUse = state.preferredUse.ifBlank {
        if (state.localMode) "Both" else when (state.role) {
            DeviceRole.KITCHEN_CLIENT -> "Kitchen"
            DeviceRole.CASHIER_HOST -> "Sales"
            else -> ""
        }
    }
    val canUseLastChoice = preferredUse.isNotEmpty()

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Stalli(Modifier.size(120.dp), StalliPose.Connect)
            Column(
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("How will you use this device?", style = MaterialTheme.typography.headlineMedium)

                if (checking) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("Checking your saved connection…")
                } else {
                    if (canUseLastChoice) {
                        // For example, "Sales" is shown as "Last used for sales."
                        Text("Last used for ${preferredUse.lowercase()}.")
                        // This button calls onContinue without passing preferredUse, so nothing
                        // goes through onChoose on this path.
                        Button(
                            onClick = onContinue,
                            Modifier.fillMaxWidth(),
                            enabled = !state.isChoosingRole,
                        ) { Text("Continue as $preferredUse") }
                    }

                    Text("Choose one. You can change it later.")
                    // The first string of each pair is the exact value given to onChoose, and it
                    // matches the labels preferredUse can be derived as.
                    listOf(
                        "Sales" to "Take orders and payments",
                        "Kitchen" to "Prepare orders from your sales device",
                        "Both" to "Take orders and prepare on one device",
                    ).forEach { (role, detail) ->
                        OutlinedButton(
                            onClick = { onChoose(role) },
                            Modifier.fillMaxWidth(),
                            enabled = !state.isChoosingRole,
                        ) {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                Text(role, style = MaterialTheme.typography.titleMedium)
                                Text(detail, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // The hint depends only on the saved role, so it also appears when localMode
                    // has turned preferredUse into "Both".
                    if (state.role == DeviceRole.KITCHEN_CLIENT) {
                        Text(
                            "Using Both as a backup? Keep only one sales device active until you reconnect.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // A null message shows no text.
                    state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
}
