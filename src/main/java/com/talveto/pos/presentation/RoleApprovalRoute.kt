/*
 * Shows role selection inside the approval wrapper and maps the host and kitchen choices to
 * navigation plus owner sync calls on accountVm. The sync state arrives through
 * rememberUpdatedState, so onHost checks the current enabled flag even though its lambda stays
 * remembered with the State object as key.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.owner.OwnerSyncState
import com.talveto.pos.presentation.owner.OwnerSyncViewModel
import com.talveto.pos.presentation.setup.RoleSelectScreen
import com.talveto.pos.presentation.setup.SetupViewModel

// "role" destination, shown behind the approval wrapper.
internal class RoleApprovalRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val accountState: State<OwnerSyncState>,
    private val accountVm: OwnerSyncViewModel,
    private val setupVm: SetupViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        approval {
            RoleSelectScreen(
                onHost = remember(navController, accountState, accountVm) {
                    {
                        // Host runs three steps in order. Cashier replaces role first, a sync runs
                        // only when enabled, and setup-checklist is pushed last, so the stack ends
                        // cashier then setup-checklist and back from the checklist lands on
                        // cashier.
                        navController.navigate("cashier") { popUpTo("role") { inclusive = true } }
                        if (accountState.value.enabled) accountVm.now()
                        navController.navigate("setup-checklist")
                    }
                },
                onKitchen = remember(accountVm, navController) {
                    {
                        // Kitchen calls now() with no enabled check, then replaces role with
                        // connect.
                        accountVm.now()
                        navController.navigate("connect") { popUpTo("role") { inclusive = true } }
                    }
                },
                model = setupVm,
            )
        }
    }
}

/**
 * Wraps the plain sync state so the host lambda reads its latest value.
 */
@Composable
internal fun AnimatedContentScope.roleScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    nav: NavHostController,
    syncState: OwnerSyncState,
    ownerVm: OwnerSyncViewModel,
    setupVm: SetupViewModel,
) = RoleApprovalRoute(approval, nav, rememberUpdatedState(syncState), ownerVm, setupVm).invoke(this, currentEntry())
