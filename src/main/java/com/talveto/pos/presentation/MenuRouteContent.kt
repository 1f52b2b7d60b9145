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
            // This is shown only through the approval wrapper. The second callback opens
            // "costing"; Back pops this route.
            MenuManagerScreen({ navController.popBackStack() }, { navController.navigate("costing") }, true)
        }
    }
}
