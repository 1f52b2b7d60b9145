/*
 * Shows the app updates screen as content of the supplied approval wrapper, with back popping the
 * stack; the extension builds the route and invokes it with its receiver scope.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.help.AppUpdatesScreen

internal class AppUpdatesRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen is handed over as a lambda, so the wrapper decides whether and when it
        // composes.
        approval { AppUpdatesScreen(onBack = { navController.popBackStack() }) }
    }
}

@Composable
internal fun AnimatedContentScope.appUpdatesScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    nav: NavHostController,
) = AppUpdatesRoute(approval, nav).invoke(this, currentEntry())
