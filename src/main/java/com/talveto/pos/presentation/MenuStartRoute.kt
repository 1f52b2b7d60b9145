package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.menu.MenuManagerScreen

// The route's content is wrapped in the approval scaffold.
class MenuStartRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke() {
        // The content gets the same controller, so any navigation it does uses this route's back
        // stack.
        approval(MenuStartContent(navController))
    }
}

/** The menu manager opened on the starter menu wizard; costing is pushed on top. */
internal fun MenuStartContent(navController: NavHostController): @Composable () -> Unit = {
    MenuManagerScreen(
        onBack = { navController.popBackStack() },
        onOpenCosting = { navController.navigate("costing") },
        startWithWizard = true,
    )
}

/** Route "menu-start". */
@Composable
internal fun menuStartScreen(gated: @Composable (@Composable () -> Unit) -> Unit, nav: NavHostController) = MenuStartRoute(gated, nav)()
