package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.menu.MenuManagerScreen

class MenuRouteContent(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        approval {
            // This is shown only through the approval wrapper, opened on the starter wizard.
            // Costing is pushed on top; Back pops this route.
            MenuManagerScreen({ navController.popBackStack() }, onOpenCosting = { navController.navigate("costing") }, startWithWizard = true)
        }
    }
}
