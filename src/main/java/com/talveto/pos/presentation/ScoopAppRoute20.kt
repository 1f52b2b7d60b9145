package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talveto.pos.presentation.collection.CollectionScreen

class ScoopAppRoute20(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = { navController.popBackStack() }
        // Shown without the approval scaffold; its only action pops this entry.
        CollectionScreen(onBack)
    }
}
