package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.kitchen.KitchenScreen

// The kitchen board. Back is shown only when there is a screen to return to.
internal class KitchenRoute(
    private val navController: NavHostController,
    private val openSales: () -> Unit,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    /**
     * Null tells KitchenScreen there is nowhere to return to. Each callback is remembered per
     * navController, so recompositions hand over the same lambda.
     */
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val hasBack = navController.previousBackStackEntry != null
        val onBack: (() -> Unit)? = if (hasBack) remember(navController) { { navController.popBackStack() } } else null
        val onSettings = remember(navController) { { navController.navigate("settings") } }
        val onCollection = remember(navController) { { navController.navigate("collection") } }
        // Sales opens through the caller's openSales, not a route on this controller.
        KitchenScreen(onSettings = onSettings, onBack = onBack, onSales = openSales, onCollection = onCollection)
    }
}
