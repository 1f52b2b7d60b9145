/*
 * Shows the owner account welcome screen inside a caller-supplied approval wrapper and decides
 * where its continue action leads. The continue handler reads the current owner id from the sync
 * view model's state when it runs. It then checks a per-owner flag in SharedPreferences and
 * navigates to either the intro or the device-use route, clearing the back stack. The extension
 * function builds a fresh AccountRoute on each call and invokes it.
 */
package com.talveto.pos.presentation

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talveto.pos.presentation.owner.AccountWelcomeScreen
import com.talveto.pos.presentation.owner.OwnerSyncViewModel

internal class AccountRoute(
    private val approval: @Composable (@Composable () -> Unit) -> Unit,
    private val accountVm: OwnerSyncViewModel,
    private val introPrefs: SharedPreferences,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The account screen is shown behind the approval gate.
        approval {
        // Keyed on the three dependencies, so the lambda is rebuilt only when one changes; the
        // owner id is read inside the lambda, so it is current at click time.
        val onContinue = remember(navController, accountVm, introPrefs) {
            {
                // The intro is shown once per owner; afterwards go straight
                // to the device-use choice.
                val seenKey =
                    "seen-owner-${accountVm.sync.state.value.ownerId}"
                // A missing key reads as false, so an owner with no stored flag, including one
                // whose id has never been seen, goes to "intro".
                val first = if (!introPrefs.getBoolean(seenKey, false)) {
                    "intro"
                } else {
                    "device-use"
                }
                navController.navigate(first) {
                    // Popping to 0 removes every earlier destination, so Back cannot return to the
                    // account screen; launchSingleTop avoids stacking a second copy on repeated
                    // taps.
                    popUpTo(0)
                    launchSingleTop = true
                }
            }
        }
        AccountWelcomeScreen(onContinue = onContinue, model = accountVm)
        }
    }
}

@Composable
internal fun AnimatedContentScope.accountScreen(
    approval: @Composable (@Composable () -> Unit) -> Unit,
    accountVm: OwnerSyncViewModel,
    introPrefs: SharedPreferences,
    nav: NavHostController,
) = AccountRoute(approval, accountVm, introPrefs, nav).invoke(this, currentEntry())
