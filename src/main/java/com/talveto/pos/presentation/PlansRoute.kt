/*
 * Shows the plans screen inside the approval wrapper and hands it the owner sync view model; the
 * extension function builds the route and runs it with its receiver scope.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.help.PlansScreen
import com.talveto.pos.presentation.owner.OwnerSyncViewModel

internal class PlansRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val accountVm: OwnerSyncViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops only this entry, returning to whichever destination opened plans.
        approval { PlansScreen(onBack = { navController.popBackStack() }, model = accountVm) }
    }
}

@Composable
internal fun AnimatedContentScope.plansScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    nav: NavHostController,
    accountVm: OwnerSyncViewModel,
) = PlansRoute(approval, nav, accountVm).invoke(this, currentEntry())
