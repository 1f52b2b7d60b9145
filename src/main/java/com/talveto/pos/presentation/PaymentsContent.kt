package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.payments.PaymentsScreen

// The payments screen. It pops back or pushes the cash-up screen.
internal class PaymentsContent(
    private val navController: NavHostController,
) {
    @Composable
    fun Content() {
        // Cash-up is pushed above payments, so popping it returns to this screen.
        PaymentsScreen(
            onBack = { navController.popBackStack() },
            onCashUp = { navController.navigate("cashup") },
        )
    }
}

/** Route "payments", shown behind the owner gate. */
@Composable
internal fun paymentsScreen(gated: @Composable (@Composable () -> Unit) -> Unit, nav: NavHostController) = gated { PaymentsContent(nav).Content() }
