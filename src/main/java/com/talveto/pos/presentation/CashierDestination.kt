package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.cashier.CashierScreen
import com.talveto.pos.presentation.setup.SetupViewModel

// The cashier screen. Its links to settings, kitchen, menu, reports, payments,
// access and help are plain pushes; the mode switch is the one hop that
// removes the cashier from the back stack.
internal class CashierDestination(
    private val navController: NavHostController,
    private val setupVm: SetupViewModel,
) {
    @Composable
    fun AnimatedContentScope.Content(
        it: NavBackStackEntry,
    ) {
        CashierScreen(
            onSettings = { navController.navigate("settings") },
            onKitchen = { navController.navigate("kitchen") },
            onMenu = { navController.navigate("menu") },
            onReports = { navController.navigate("reports") },
            onSwitchToLocalMode = {
                setupVm.setLocalMode(false) {
                    // The kitchen hop runs only when setLocalMode calls this lambda back, so the
                    // cashier stays on screen until then.
                    navController.navigate("kitchen") {
                        // Leave the cashier behind so back does not return to it.
                        popUpTo("cashier") { inclusive = true }
                        // Keeps a second kitchen entry off the stack when kitchen is already on
                        // top, for example after a repeated tap.
                        launchSingleTop = true
                    }
                }
            },
            onPayments = { navController.navigate("payments") },
            onAccess = { navController.navigate("access") },
            onHelp = { navController.navigate("help") },
        )
    }
}
