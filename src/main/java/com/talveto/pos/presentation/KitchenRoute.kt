package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.kitchen.KitchenScreen
import com.talveto.pos.presentation.kitchen.KitchenViewModel

/**
 * The kitchen board. Back is shown only when there is a screen to return to; null tells
 * KitchenScreen there is nowhere to return to. Each callback is remembered per navController, so
 * recompositions hand over the same lambda.
 */
@Composable
internal fun kitchenScreen(navController: NavHostController, openSales: () -> Unit) {
    val hasBack = navController.previousBackStackEntry != null
    val onBack: (() -> Unit)? = if (hasBack) remember(navController) { { navController.popBackStack() } } else null
    val onSettings = remember(navController) { { navController.navigate("settings") } }
    val onCollection = remember(navController) { { navController.navigate("collection") } }
    // The board's view model also serves the sync and reconnect buttons.
    val model: KitchenViewModel = hiltViewModel()
    // Sales opens through the caller's openSales, not a route on this controller.
    KitchenScreen(
        onOpenConnect = onSettings,
        onBack = onBack,
        onSync = model::requestSync,
        onReconnect = model::reconnect,
        onSales = openSales,
        onCollection = onCollection,
        model = model,
    )
}
