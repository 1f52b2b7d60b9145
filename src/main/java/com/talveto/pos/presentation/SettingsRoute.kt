/*
 * Shows settings inside the approval wrapper and turns each of its actions into navigation: back
 * pops, account and updates push routes, and setup goes to role. The extension builds the route
 * and invokes it with its receiver scope.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.setup.SettingsScreen
import com.talveto.pos.presentation.setup.SetupViewModel

internal class SettingsRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val openSales: () -> Unit,
    private val setupVm: SetupViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        approval {
            // Sales goes through the injected callback rather than a route string, so its target
            // is set by whoever builds this route; setup uses popUpTo(0) instead of a plain push.
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onSetup = { navController.navigate("role") { popUpTo(0) } },
                onAccount = { navController.navigate("ownersync") },
                onSales = openSales,
                onUpdates = { navController.navigate("app-updates") },
                vm = setupVm
            )
        }
    }
}

@Composable
internal fun AnimatedContentScope.settingsScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    nav: NavHostController,
    openSales: () -> Unit,
    setupVm: SetupViewModel,
) = SettingsRoute(approval, nav, openSales, setupVm).invoke(this, currentEntry())
