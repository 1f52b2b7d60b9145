/*
 * Shows the costing screen with back and upgrade navigation, and a Pro flag taken from the owner
 * sync state.
 */
package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.talveto.pos.owner.OwnerSyncState
import com.talveto.pos.presentation.costing.CostingScreen

internal class CostingContent(
    private val navController: NavHostController,
    private val accountState: State<OwnerSyncState>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Reading accountState.value during composition makes a sync-state change recompose this
        // content, so the flag follows the plan's check for the "costing" key.
        val hasPro = accountState.value.plan.allows("costing")
        // Pushes "plans" without popping, so back from plans returns to costing.
        val onUpgrade = remember(navController) { { navController.navigate("plans") } }
        CostingScreen(onBack = onBack, hasProAccess = hasPro, onUpgrade = onUpgrade)
    }
}
