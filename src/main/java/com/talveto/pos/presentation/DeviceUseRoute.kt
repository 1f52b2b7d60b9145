/*
 * Composes the device use destination, switching between the device use screen and an owner gate
 * through the local pendingRole state. Choosing a use stores its route string, which swaps in the
 * gate. Dismissing the gate clears that string and brings the screen back. Continue reads the
 * newest setup state at click time and navigates to connect, kitchen or cashier, removing
 * device-use from the back stack. deviceUseScreen wraps the UI state in rememberUpdatedState so
 * the remembered lambdas keep the same State object yet read current values.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.presentation.access.OwnerGate
import com.talveto.pos.presentation.owner.OwnerSyncViewModel
import com.talveto.pos.presentation.setup.DeviceUseScreen
import com.talveto.pos.presentation.setup.SetupUiState
import com.talveto.pos.presentation.setup.SetupViewModel

// "device-use" destination: the device use choice, with the owner gate shown once a mode is picked.
internal class DeviceUseRoute(
    private val setupState: State<SetupUiState>,
    private val navController: NavHostController,
    private val setupVm: SetupViewModel,
    private val accountVm: OwnerSyncViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Mode picked on the device use screen; while set, the owner gate replaces the screen.
        val pendingRole = remember { mutableStateOf<String?>(null) }
        val pickedUse = pendingRole.value
        if (pickedUse != null) {
            // Remembered with no keys; it only writes the same MutableState, so one lambda serves
            // every recomposition.
            val dismiss = remember { { pendingRole.value = null } }
            OwnerGate(dismiss) {
                // Saves the picked use once per pick, then moves on to the next screen.
                SaveDeviceUseContent(pickedUse, setupState, setupVm, accountVm, navController, pendingRole)()
            }
        } else {
            DeviceUseScreen(
                state = setupState.value,
                onChoose = remember { { route: String -> pendingRole.value = route } },
                onContinue = remember(setupState, navController) {
                    {
                        // Read inside the click, not at composition, so a role or host change made
                        // after the lambda was remembered still counts; the remember key is the
                        // State object, which rememberUpdatedState keeps unchanged.
                        val st = setupState.value
                        val target =
                            when {
                                // Example: KITCHEN_CLIENT with localMode false and a blank hostIp
                                // goes to connect, and the same with any non-blank host goes to
                                // kitchen; any other role, or localMode true, goes to cashier.
                                st.role == DeviceRole.KITCHEN_CLIENT && !st.localMode -> if (st.hostIp.isBlank()) "connect" else "kitchen"
                                else -> "cashier"
                            }
                        navController.navigate(target) {
                            // Inclusive pop removes device-use itself, so back from the target
                            // does not return to this choice.
                            popUpTo("device-use") { inclusive = true }
                        }
                    }
                },
            )
        }
    }
}

/**
 * A new route object is built on each recomposition; pendingRole still survives because remember
 * keys on position in the composition, not on the object.
 */
@Composable
internal fun AnimatedContentScope.deviceUseScreen(
    ui: SetupUiState,
    nav: NavHostController,
    setupVm: SetupViewModel,
    ownerVm: OwnerSyncViewModel,
) = DeviceUseRoute(rememberUpdatedState(ui), nav, setupVm, ownerVm).invoke(this, currentEntry())
