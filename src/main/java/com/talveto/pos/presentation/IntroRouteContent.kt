/*
 * Shows the intro screen for its route. Once the user finishes it, the intro is marked seen for
 * the current owner, the owner-sync view model is told, and the app moves on to device-use.
 * introScreen wraps the sync state with rememberUpdatedState, takes the entry NavHost is
 * composing, and invokes an IntroRouteContent on it.
 */
package com.talveto.pos.presentation

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.owner.OwnerSyncState
import com.talveto.pos.presentation.help.MollyIntroScreen
import com.talveto.pos.presentation.owner.OwnerSyncViewModel

class IntroRouteContent(
    private val introPrefs: SharedPreferences,
    private val account: State<OwnerSyncState>,
    private val accountVm: OwnerSyncViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        MollyIntroScreen {
            // The key embeds the ownerId read when the click happens, so each owner has its own
            // seen flag.
            introPrefs.edit().putBoolean("seen-owner-${account.value.ownerId}", true).apply()
            accountVm.finishIntroduction()
            // Popping intro inclusively stops Back on device-use from returning here.
            navController.navigate("device-use") { popUpTo("intro") { inclusive = true } }
        }
    }
}

/** The entry NavHost is composing: NavHost provides it as the view-model store owner. */
@Composable
internal fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
internal fun AnimatedContentScope.introScreen(
    prefs: SharedPreferences,
    syncState: OwnerSyncState,
    ownerVm: OwnerSyncViewModel,
    nav: NavHostController,
) {
    val account = rememberUpdatedState(syncState)
    val entry = currentEntry()
    with(IntroRouteContent(prefs, account, ownerVm, nav)) { this@introScreen.invoke(entry) }
}
