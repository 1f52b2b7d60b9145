package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.help.HelpScreen

// The Help hub. It pops back, or links to the tour, the plans,
// the setup checklist and the app updates screens.
internal class HelpDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        // Each link pushes a route on top of Help, so back from any of them returns here. Each
        // route string must match one registered in the nav graph.
        HelpScreen(
            onBack = { navController.popBackStack() },
            onTour = { navController.navigate("tour") },
            onPlans = { navController.navigate("plans") },
            onSetupChecklist = { navController.navigate("setup-checklist") },
            onAppUpdates = { navController.navigate("app-updates") },
        )
    }
}

@Composable
internal fun AnimatedContentScope.helpScreen(nav: NavHostController) {
    val entry = currentEntry()
    with(HelpDestination(nav)) { this@helpScreen.Content(entry) }
}
