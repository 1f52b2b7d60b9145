/*
 * Draws the cash-up screen inside the caller's approval wrapper, with back popping the navigation
 * stack; cashupScreen builds a CashUpRoute and calls Content.
 */
package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.cashup.CashUpScreen

// The cash-up screen, shown inside the approval wrapper.
internal class CashUpRoute(
    private val approval: @Composable (
        @Composable () -> Unit,
    ) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    fun Content() {
        // The wrapper receives the screen as its content and decides whether it is drawn.
        approval {
            CashUpScreen(
                onBack = { navController.popBackStack() },
            )
        }
    }
}

/** Route "cashup". */
@Composable
internal fun cashupScreen(gated: @Composable (@Composable () -> Unit) -> Unit, nav: NavHostController) = CashUpRoute(gated, nav).Content()
