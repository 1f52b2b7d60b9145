package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavHostController

import com.talveto.pos.owner.OwnerSyncState
import com.talveto.pos.presentation.help.PlansScreen
import com.talveto.pos.presentation.owner.OwnerSyncViewModel
import com.talveto.pos.presentation.reports.TradingScreen

// The trading screen needs a plan that allows "analytics"; otherwise the
// plans screen is shown. Both are wrapped in the approval scaffold.
class TradingRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val accountVm: OwnerSyncViewModel,
    private val accountState: State<OwnerSyncState>,
) {
    @Composable
    operator fun invoke() {
        approval {
            // Back pops this entry whichever screen is shown.
            val onBack: () -> Unit = { navController.popBackStack() }
            // The plan is read from State inside the scaffold's content, so a plan change
            // recomposes here and swaps trading for plans without navigating.
            if (accountState.value.plan.allows("analytics")) TradingScreen(onBack = onBack)
            else PlansScreen(onBack, accountVm)
        }
    }
}

/** Route "trading"; ScoopApp holds the sync state as a value, handed on here as State. */
@Composable
internal fun tradingScreen(gated: @Composable (@Composable () -> Unit) -> Unit, nav: NavHostController, vm: OwnerSyncViewModel, syncState: OwnerSyncState) =
    TradingRoute(gated, nav, vm, rememberUpdatedState(syncState))()
