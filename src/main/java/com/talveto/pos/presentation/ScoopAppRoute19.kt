package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talveto.pos.owner.OwnerSyncState
import com.talveto.pos.presentation.reports.ReportsScreen

// The reports screen is told whether the plan allows "analytics"; it links to
// the trading and plans routes. Wrapped in the approval scaffold.
class ScoopAppRoute19(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val accountState: State<OwnerSyncState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        approval {
            val onBack: () -> Unit = { navController.popBackStack() }
            // Trading and plans are pushed on top, so back from them returns here.
            val onTrading: () -> Unit = { navController.navigate("trading") }
            val onPlans: () -> Unit = { navController.navigate("plans") }
            // Reading the state here recomposes the reports screen when the plan changes; it
            // receives only the Boolean.
            ReportsScreen(onBack, onTrading, accountState.value.plan.allows("analytics"), onPlans)
        }
    }
}
