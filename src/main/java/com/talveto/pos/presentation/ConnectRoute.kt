/*
 * Wraps the pairing content in a caller-supplied approval composable, which receives the content
 * as a lambda and decides whether to show it. The class holds only the dependencies. The
 * AnimatedContentScope extension builds it on each call and passes it the current back stack
 * entry.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.setup.SetupViewModel

// Pairing screen; once connected it opens the kitchen and removes itself from the back stack.
internal class ConnectRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val openSales: () -> Unit,
    private val setupVm: SetupViewModel,
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The content object is built only when approval runs this lambda, and it is invoked at
        // once.
        approval({
            ConnectContent(
                navController = navController,
                openSales = openSales,
                setupVm = setupVm,
            )() },
        )
    }
}

/**
 * A new ConnectRoute per recomposition is harmless because it keeps no state beyond its
 * constructor arguments.
 */
@Composable
internal fun AnimatedContentScope.connectScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    nav: NavHostController,
    openSales: () -> Unit,
    setupVm: SetupViewModel,
) = ConnectRoute(approval, nav, openSales, setupVm).invoke(this, currentEntry())
