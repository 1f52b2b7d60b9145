/*
 * Gates the costing content behind the caller's wrapper composable. costingScreen wraps syncState
 * with rememberUpdatedState, so the route and its content share one State whose value always holds
 * the latest argument. CostingContent reads that value when it composes.
 */
package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavHostController
import com.talveto.pos.owner.OwnerSyncState

internal class CostingRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val accountState: State<OwnerSyncState>,
) {
    @Composable operator fun invoke() {
        // The content is created inside the lambda, so nothing is shown unless approval invokes
        // it.
        approval({
            CostingContent(
                navController = navController,
                accountState = accountState,
            )() },
        )
    }
}

/** Route "costing". */
@Composable
internal fun costingScreen(gated: @Composable (@Composable () -> Unit) -> Unit, nav: NavHostController, syncState: OwnerSyncState) =
    CostingRoute(gated, nav, rememberUpdatedState(syncState))()
