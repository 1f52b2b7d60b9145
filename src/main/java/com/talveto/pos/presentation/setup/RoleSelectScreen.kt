/*
 * Runs first-run device setup as a two-step Compose screen backed by SetupViewModel. Step 0
 * collects a business name and logo, and step 1 shows that identity and offers to make this device
 * the combined cashier and kitchen host. A kitchen-display option sits below both steps and needs
 * no name. Both role buttons call chooseRole with a navigation callback, and the view model's
 * isChoosingRole flag disables inputs and shows a progress bar while it is set.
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
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.presentation.components.BusinessIdentity
import com.talveto.pos.presentation.components.BusinessLogoPicker
import com.talveto.pos.presentation.components.Stalli
import com.talveto.pos.presentation.components.StalliPose

@Composable
fun RoleSelectScreen(onHost: () -> Unit, onKitchen: () -> Unit, model: SetupViewModel = hiltViewModel()) {
    val ui by model.ui.collectAsStateWithLifecycle()
    // The typed name lives only in this saveable local state, so it survives rotation; it reaches
    // the view model only when the host button passes it to chooseRole.
    var name by rememberSaveable { mutableStateOf("") }
    // Step 0 is name and logo, step 1 is role choice. It is kept as a saveable State object and
    // read through intValue, so the screen keeps its step after recreation.
    val step = rememberSaveable { mutableIntStateOf(0) }
    // Plain remember, so this resets to false on recreation. The picker's trailing callback sets
    // it while logo work runs, and it blocks both Continue and the kitchen button.
    var logoBusy by remember { mutableStateOf(false) }
    // Prefill the name from the stored business unless it is still the placeholder.
    LaunchedEffect(ui.businessName) { if (name.isBlank() && ui.businessName != "Your business") name = ui.businessName }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("STALLY / LET\u2019S GET STARTED", style = MaterialTheme.typography.labelSmall)
            Stalli(Modifier.size(128.dp), if (step.intValue == 0) StalliPose.Welcome else StalliPose.Connect)
            Text(if (step.intValue == 0) "Your business. Your spotlight." else "A team of one. Or two.",
                style = MaterialTheme.typography.headlineMedium)
            Text(if (step.intValue == 0) "Hey, I\u2019m Molly! Let\u2019s give your trading space a name and a face."
                else "I\u2019ll help you connect the team. A single device can do both jobs, too.")
            // The bar shows half progress on step 0 and full progress on step 1.
            LinearProgressIndicator(progress = { if (step.intValue == 0) .5f else 1f }, Modifier.widthIn(max = 600.dp).fillMaxWidth())
            Column(Modifier.widthIn(max = 600.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (step.intValue == 0) {
                    // take(100) caps the name, so pasting 150 characters keeps only the first 100.
                    OutlinedTextField(name, { name = it.take(100) }, Modifier.fillMaxWidth(),
                        enabled = !ui.isChoosingRole, label = { Text(Strings.BusinessNameLabel) }, singleLine = true)
                    BusinessLogoPicker(name, ui.businessLogo, model::setBusinessLogo, !ui.isChoosingRole) { logoBusy = it }
                    // Continue only flips the local step and saves nothing. A name of only spaces
                    // counts as blank, so the button stays disabled.
                    Button({ step.intValue = 1 }, Modifier.fillMaxWidth(), enabled = name.isNotBlank() && !logoBusy,
                        shape = MaterialTheme.shapes.small) { Text(Strings.SetupContinue) }
                } else {
                    BusinessIdentity(name, ui.businessLogo)
                    TextButton({ step.intValue = 0 }) { Text(Strings.Back) }
                    // The host path hands over the typed name with the role, and chooseRole
                    // receives onHost directly as its completion callback.
                    Button({ model.chooseRole(DeviceRole.CASHIER_HOST, name, onHost) }, Modifier.fillMaxWidth(),
                        enabled = name.isNotBlank() && !ui.isChoosingRole, shape = MaterialTheme.shapes.small) {
                        Text("One device (Cashier + Kitchen)")
                    }
                    Text("Next: choose a starter menu and set your prices. Works without internet.")
                }
                HorizontalDivider()
                // The kitchen path passes no name and is offered on both steps, so a kitchen
                // device can skip naming entirely.
                OutlinedButton({ model.chooseRole(DeviceRole.KITCHEN_CLIENT) { onKitchen() } }, Modifier.fillMaxWidth(),
                    enabled = !ui.isChoosingRole && !logoBusy, shape = MaterialTheme.shapes.small) {
                    Text("Join as Kitchen Display")
                }
                Text("Already have a sales tablet? Choose Kitchen, then scan its pairing QR. You don’t need to enter a business name here.")
                // This indeterminate bar is shown only while a role choice is in flight.
                if (ui.isChoosingRole) LinearProgressIndicator(Modifier.fillMaxWidth())
                // When the view model exposes a message, it is shown in the theme's error colour.
                ui.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
