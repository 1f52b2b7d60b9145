package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.menu.MenuManagerScreen

/**
 * Menu manager body. Costing is pushed on top, so back from it returns here.
 */
internal class MenuManagerContent(
    private val navController: NavHostController,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onCosting = remember(navController) { { navController.navigate("costing") } }
        MenuManagerScreen(onBack = onBack, onOpenCosting = onCosting)
    }
}
