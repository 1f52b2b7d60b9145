/*
 * Shows the owner-sync screen for its route inside the given approval wrapper, where Back pops the
 * route and the second action opens account. ownerSyncScreen builds an OwnerSyncRouteContent for
 * the entry NavHost is composing and invokes it in the same scope.
 */
package com.talveto.pos.presentation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.owner.OwnerSyncScreen
import com.talveto.pos.presentation.owner.OwnerSyncViewModel

class OwnerSyncRouteContent(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val accountVm: OwnerSyncViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        approval { OwnerSyncScreen({ navController.popBackStack() }, { navController.navigate("account") }, accountVm) }
    }
}

@Composable
internal fun AnimatedContentScope.ownerSyncScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    nav: NavHostController,
    accountVm: OwnerSyncViewModel,
) {
    val entry = currentEntry()
    // this@ownerSyncScreen supplies the AnimatedContentScope receiver that invoke needs.
    with(OwnerSyncRouteContent(approval, nav, accountVm)) { this@ownerSyncScreen.invoke(entry) }
}
