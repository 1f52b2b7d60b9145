/*
 * Shows the owner sync screen as the content of the approval composable passed in, so that wrapper
 * decides when the screen is composed. Back replaces this destination with setup-checklist.
 * Account pushes account on top, leaving ownersync-first under it for the return trip.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.owner.OwnerSyncScreen
import com.talveto.pos.presentation.owner.OwnerSyncViewModel

// Owner sync destination, shown behind the approval wrapper.
internal class OwnerSyncFirstRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val accountVm: OwnerSyncViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The route does no approval check of its own; it only hands the screen to the wrapper as
        // content.
        approval {
            OwnerSyncScreen(
                onBack = remember(navController) {
                    { navController.navigate("setup-checklist") { popUpTo("ownersync-first") { inclusive = true } } }
                },
                onAccount = remember(navController) { { navController.navigate("account") } },
                vm = accountVm,
            )
        }
    }
}

/**
 * Builds a fresh route per recomposition and invokes it with the current back stack entry.
 */
@Composable
internal fun AnimatedContentScope.ownerSyncFirstScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    nav: NavHostController,
    accountVm: OwnerSyncViewModel,
) = OwnerSyncFirstRoute(approval, nav, accountVm).invoke(this, currentEntry())
