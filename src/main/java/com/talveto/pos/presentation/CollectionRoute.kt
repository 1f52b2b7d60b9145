/*
 * Shows the collection screen as a navigation destination whose back action pops the current entry
 * off the stack.
 */
package com.talveto.pos.presentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.talveto.pos.presentation.collection.CollectionScreen

@Composable
internal fun collectionScreen(
    navController: NavHostController,
) {
    val onBack: () -> Unit = { navController.popBackStack() }
    CollectionScreen(onBack)
}
