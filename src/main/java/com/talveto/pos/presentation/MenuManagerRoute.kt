package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Menu manager destination, rendered through approval like the costing route.
 */
internal class MenuManagerRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Rebuilt on each composition; it carries only navController.
        approval(
            MenuManagerContent(
                navController = navController,
            ),
        )
    }
}
