/*
 * Places the menu manager body inside the caller's gating composable, which receives it as a
 * lambda.
 */
package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class MenuManagerRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
) {
    @Composable operator fun invoke() {
        // The content object is rebuilt each time approval calls the lambda, and it holds only
        // navController.
        approval({
            MenuManagerContent(
                navController = navController,
            )() },
        )
    }
}

/** Route "menu". */
@Composable
internal fun menuScreen(gated: @Composable (@Composable () -> Unit) -> Unit, nav: NavHostController) = MenuManagerRoute(gated, nav)()
