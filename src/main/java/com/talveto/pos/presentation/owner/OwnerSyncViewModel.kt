/*
 * Runs each owner account action by launching an OwnerSync call in viewModelScope and reporting
 * the outcome through the error flow, which also carries success notices such as "Connection
 * saved." signIn and signOut share the accountBusy flag: each returns early while it is set, sets
 * it before launching and clears it in finally, so a second request made meanwhile is dropped. The
 * done callback runs only after the sync call returns without throwing.
 */
package com.talveto.pos.presentation.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.owner.OwnerSync
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class OwnerSyncViewModel @Inject constructor(val sync: OwnerSync) : ViewModel() {
    val error = MutableStateFlow<String?>(null)
    val accountBusy = MutableStateFlow(false)

    fun signIn(
        url: String,
        username: String,
        password: String,
        otp: String,
        business: String?,
        device: String,
        invitation: String,
        mfaSecret: String,
        email: String = "",
        challenge: String = "",
        emailCode: String = "",
        done: () -> Unit
    ) {
        if (accountBusy.value) return
        accountBusy.value = true
        // Clears the last message so an earlier error is not shown while the new attempt runs.
        error.value = null
        viewModelScope.launch {
            try {
                sync.signIn(
                    url,
                    username,
                    password,
                    otp,
                    business,
                    device,
                    invitation,
                    mfaSecret,
                    email,
                    challenge,
                    emailCode
                )
                done()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of the
                // cancellation being shown as a sign-in error.
                throw e
            } catch (e: Exception) {
                // Network failures get a fixed message; any other exception shows its own message,
                // which may be null and then leaves no error shown.
                error.value =
                    if (e is IOException) "We couldn’t sign in. Check your internet connection and try again." else e.message
            } finally {
                accountBusy.value = false
            }
        }
    }

    fun signOut(done: () -> Unit) {
        if (accountBusy.value) return
        accountBusy.value = true
        error.value = null
        viewModelScope.launch {
            try {
                sync.signOut()
                done()
            } catch (e: Exception) {
                error.value = "Could not sign out. Connect to the internet and retry. ${e.message.orEmpty()}"
            } finally {
                accountBusy.value = false
            }
        }
    }

    /** Signs this tablet out from the account screen, which stays open to show the result. */
    fun logout() = signOut {}

    fun offline(done: () -> Unit) {
        viewModelScope.launch {
            try {
                sync.continueOffline()
                done()
            } catch (e: Exception) {
                error.value = e.message
            }
        }
    }

    fun save(url: String, token: String, enabled: Boolean) {
        viewModelScope.launch {
            try {
                sync.configure(url, token, enabled)
                error.value = "Connection saved."
                // Syncs only when enabled and only after configure succeeds; a failing sync
                // replaces the saved notice with its own message.
                if (enabled) sync.sync()
            } catch (e: Exception) {
                error.value = e.message
            }
        }
    }

    fun resolve(useTablet: Boolean) {
        viewModelScope.launch {
            try {
                sync.resolveMenu(useTablet)
                error.value = "Menu resolved."
            } catch (e: Exception) {
                error.value = e.message
            }
        }
    }

    fun finishIntroduction() {
        viewModelScope.launch {
            sync.finishOnboarding()
        }
    }

    fun now() {
        // Unlike the other actions, neither this nor finishIntroduction catches exceptions or
        // writes to error.
        viewModelScope.launch { sync.sync() }
    }
}
