/*
 * Shows the owner access screen as a navigation destination whose only action, back, pops the
 * stack; accessScreen builds an OwnerAccessDestination on each call and runs its Content.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.access.OwnerAccessScreen

// The owner's access screen. It navigates nowhere else, so it only pops back.
internal class OwnerAccessDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        OwnerAccessScreen(
            onBack = { navController.popBackStack() },
        )
    }
}

@Composable
internal fun AnimatedContentScope.accessScreen(nav: NavHostController) {
    val entry = currentEntry()
    // The with block makes the member extension Content callable, and this@accessScreen supplies
    // the animated scope as its receiver.
    with(OwnerAccessDestination(nav)) { this@accessScreen.Content(entry) }
}
