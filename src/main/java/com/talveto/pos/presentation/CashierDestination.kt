package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.cashier.CashierScreen
import com.talveto.pos.presentation.setup.SetupViewModel

// The cashier screen. Its links to settings, kitchen, menu, reports, payments,
// access and help are plain pushes; the return to the kitchen is the one hop that
// removes the cashier from the back stack.
@Composable
internal fun cashierScreen(
    navController: NavHostController,
    setupVm: SetupViewModel,
) {
    CashierScreen(
        onOpenSettings = { navController.navigate("settings") },
        onOpenKitchen = { navController.navigate("kitchen") },
        onOpenMenu = { navController.navigate("menu") },
        onOpenReports = { navController.navigate("reports") },
        // Leaves local mode (backup sales on a kitchen tablet) and goes back to the kitchen board.
        onReturnToKitchen = {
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
        onOpenPayments = { navController.navigate("payments") },
        onOpenAccess = { navController.navigate("access") },
        onOpenHelp = { navController.navigate("help") },
    )
}
