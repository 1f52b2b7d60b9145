/*
 * Shows the intro help screen as an animated navigation destination, with back wired to the
 * navigation controller.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talveto.pos.presentation.help.MollyIntroScreen

class TourRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        MollyIntroScreen(onBack)
    }
}

/**
 * Builds a fresh route around the controller on each call and passes this scope and currentEntry()
 * into it.
 */
@Composable
internal fun AnimatedContentScope.tourScreen(nav: NavHostController) = TourRoute(nav).invoke(this, currentEntry())
