/*
 * Shows the setup checklist for its route inside the approval wrapper and turns its five callbacks
 * into navigation. Back pops the route, two callbacks open settings, one opens a menu route and
 * one goes to cashier.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.help.MollySetupScreen

class SetupChecklistRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        approval { MollySetupScreen(
            { navController.popBackStack() }, { navController.navigate("settings") },
            { navController.navigate(if (it) "menu-start" else "menu") },
            { navController.navigate("settings") },
            { navController.navigate("cashier") { popUpTo("cashier"); launchSingleTop = true } },
        ) }
    }
}

@Composable
internal fun AnimatedContentScope.setupChecklistScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    nav: NavHostController,
) {
    val entry = currentEntry()
    with(SetupChecklistRoute(approval, nav)) { this@setupChecklistScreen.invoke(entry) }
}
