/*
 * Shows the welcome screen and, on continue, picks either the intro or device setup from the
 * account state and a per-owner seen flag, then navigates with welcome removed from the back
 * stack; the extension builds the route and invokes it with its receiver scope.
 */
package com.talveto.pos.presentation

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.owner.AccountWelcomeScreen
import com.talveto.pos.presentation.owner.OwnerSyncViewModel

internal class AccountWelcomeRoute(
    private val accountVm: OwnerSyncViewModel,
    private val introPrefs: SharedPreferences,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The account state is read inside the click lambda, so the choice uses the value at tap
        // time, not at composition.
        AccountWelcomeScreen(onContinue = {
            val account = accountVm.sync.state.value
            // A signed-in owner who hasn't seen the intro yet gets it first; everyone else goes to device setup.
            val next = if (account.username.isNotBlank() && !introPrefs.getBoolean("seen-owner-" + account.ownerId, false)) {
                "intro"
            } else {
                "device-use"
            }
            navController.navigate(next) {
                // The inclusive pop drops welcome itself, so Back from the next screen does not
                // return here.
                popUpTo("welcome") { inclusive = true }
                launchSingleTop = true
            }
        }, model = accountVm)
    }
}

@Composable
internal fun AnimatedContentScope.welcomeScreen(
    accountVm: OwnerSyncViewModel,
    introPrefs: SharedPreferences,
    nav: NavHostController,
) = AccountWelcomeRoute(accountVm, introPrefs, nav).invoke(this, currentEntry())
