package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// The route's content is wrapped in the approval scaffold.
class ScoopAppRoute17(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The content gets the same controller, so any navigation it does uses this route's back
        // stack.
        approval(ScoopAppRoute17Content(navController))
    }
}
