/*
 * Saves the chosen device use through the setup view model and then routes onward, while showing a
 * progress message with a Back button. The effect passes a completion block to chooseUse. That
 * block refreshes the owner sync model, picks the next route from the choice and the saved host
 * IP, and replaces "device-use" on the back stack. Back clears pendingUse, which the caller holds
 * as shared state.
 */
package com.talveto.pos.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.navigation.NavHostController
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.presentation.owner.OwnerSyncViewModel
import com.talveto.pos.presentation.setup.SetupUiState
import com.talveto.pos.presentation.setup.SetupViewModel

internal class SaveDeviceUseContent(
    private val chosen: String,
    private val state: State<SetupUiState>,
    private val setupVm: SetupViewModel,
    private val accountVm: OwnerSyncViewModel,
    private val navController: NavHostController,
    private val pendingUse: MutableState<String?>,
) {

    @Composable
    operator fun invoke() {
        // Keyed on chosen, so recomposition with the same value does not save again, but a
        // different choice restarts the effect.
        LaunchedEffect(chosen) {
            // Captured before the chosen role is written.
            val isFirstRun = state.value.role == DeviceRole.UNSET
            setupVm.chooseUse(chosen) {
                accountVm.now()
                // The match is exact: "Kitchen" with a blank hostIp gives "connect", "Kitchen"
                // with a saved IP gives "kitchen", and any other string gives "cashier".
                val next = if (chosen == "Kitchen") {
                    // Kitchen without a saved host IP connects first.
                    if (setupVm.ui.value.hostIp.isBlank()) {
                        "connect"
                    } else {
                        "kitchen"
                    }
                } else {
                    "cashier"
                }
                // inclusive also removes "device-use", so Back from the next screen skips this
                // choice.
                navController.navigate(next) {
                    popUpTo("device-use") { inclusive = true }
                }
                // On first run, a non-kitchen choice continues to the
                // setup checklist.
                if (isFirstRun && chosen != "Kitchen") {
                    // For example, a first-run "Cashier" choice pushes the checklist above
                    // "cashier", so Back from the checklist lands on the cashier screen.
                    navController.navigate("setup-checklist")
                }
            }
        }

        // Progress message while the device choice is being saved.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null message falls back to the default saving text.
            Text(state.value.message ?: "Saving your device choice…")
            // This button is disabled while isChoosingRole is true, so the choice cannot be
            // dropped mid-save.
            TextButton(
                onClick = { pendingUse.value = null },
                enabled = !state.value.isChoosingRole,
                content = { Text("Back") },
            )
        }
    }
}
