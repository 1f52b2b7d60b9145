package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavHostController

import com.talveto.pos.owner.OwnerSyncState
import com.talveto.pos.presentation.reports.ReportsScreen

// The reports screen is told whether the plan allows "analytics"; it links to
// the trading and plans routes. Wrapped in the approval scaffold.
class ReportsRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val accountState: State<OwnerSyncState>,
) {
    @Composable
    operator fun invoke() {
        approval {
            val onBack: () -> Unit = { navController.popBackStack() }
            // Trading and plans are pushed on top, so back from them returns here.
            val onTrading: () -> Unit = { navController.navigate("trading") }
            val onPlans: () -> Unit = { navController.navigate("plans") }
            // Reading the state here recomposes the reports screen when the plan changes; it
            // receives only the Boolean.
            ReportsScreen(onBack, onTrading = onTrading, pro = accountState.value.plan.allows("analytics"), onPlans = onPlans)
        }
    }
}

/** Route "reports". */
@Composable
internal fun reportsScreen(gated: @Composable (@Composable () -> Unit) -> Unit, nav: NavHostController, syncState: OwnerSyncState) =
    ReportsRoute(gated, nav, rememberUpdatedState(syncState))()
