/*
 * Sets an owner PIN from the till's Owner access screen, then checks the lock and the PIN gate.
 * setPinAndLock must run first in each test: it enables protection with a matching PIN and then
 * locks, which leaves the app in staff mode. unlock only types a PIN and taps Unlock, so each
 * caller waits for the outcome itself.
 */
package com.talveto.pos.presentation.access

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The owner access screen and the owner gate, from the till. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AccessJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)
    /**
     * This staff-mode notice shows both on the access screen once it is locked and on the gate in
     * front of a protected screen.
     */
    private val staff = "Staff mode. Enter the owner PIN for protected actions."

    private fun setPinAndLock() {
        app.toTill()
        app.fromTill("Owner access")
        app.waitFor("Protection is not enabled yet", part = true)
        app.node("New owner PIN").performTextInput("246810")
        // The confirm PIN differs in its last digit, so Enable protection stays disabled until the
        // field is cleared and 246810 is typed again.
        app.node("Confirm PIN").performTextInput("246811")
        app.node("Enable protection").assertIsNotEnabled()
        app.node("Confirm PIN").performTextClearance()
        app.node("Confirm PIN").performTextInput("246810")
        app.click("Enable protection")
        app.waitFor("Owner session is active", part = true)
        app.click("Lock now")
        app.waitFor(staff)
    }

    private fun unlock(pin: String) {
        app.node("Owner PIN").performTextInput(pin)
        app.click("Unlock")
    }

    @Test
    fun aPinIsSetLockedRefusedWhenWrongAndUnlocked() {
        setPinAndLock()
        unlock("111111")
        app.waitFor("Wrong PIN.")
        unlock("246810")
        app.waitFor("Owner session is active", part = true)
    }

    @Test
    fun theGateAsksForThePinBeforeAProtectedScreen() {
        setPinAndLock()
        // Back leaves the access screen for the till; opening settings while locked then shows the
        // gate's staff notice instead of the settings.
        app.back()
        app.fromTill("Devices / settings")
        app.waitFor(staff)
        // The gate's Back returns to the till without unlocking; the second try unlocks, and
        // Connect kitchen shows that settings is open.
        app.click("Back")
        app.waitFor("More")
        app.fromTill("Devices / settings")
        unlock("246810")
        app.waitFor("Connect kitchen")
    }
}
