/*
 * Each test opens the real activity, reaches "Devices / settings" from the till and works one tab
 * through the compose UI. Screen state is read back through the driver's setup view model, and
 * Robolectric shadows stand in for the system. They answer file pickers, grant permissions, and
 * record started activities and lock-task mode. The tests cover the business profile, device role
 * switching, pausing the tablet connection, backup export and restore, and the Advanced tab.
 */
package com.talveto.pos.presentation.setup

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talveto.pos.BuildConfig
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings jobs, from the till's "Devices / settings". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SettingsJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    /**
     * Always starts from the till, so every test reaches settings by the same route.
     */
    private fun toSettings(tab: String) {
        app.toTill()
        app.fromTill("Devices / settings")
        app.click(tab)
    }

    /** Answers the file picker the screen just opened with [file]. */
    private fun pick(file: File) {
        // This runs on idle, so the picker's request has already been started when the result is
        // delivered. The result is sent back as if the user chose the file, with its file URI as
        // the intent's data.
        rule.runOnIdle {
            val activity = shadowOf(rule.activity)
            val request = activity.nextStartedActivityForResult
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun theBusinessProfileRefusesABlankNameThenSavesAndShowsOnTheTill() {
        toSettings("Business")
        // A cleared name must be refused before anything is saved.
        app.node("Store name").performTextClearance()
        app.click("Save business profile")
        app.waitFor("Enter a business name of 1–100 characters.")
        app.node("Store name").performTextInput("Molly's Ices")
        // The field is cleared first because input appends to the existing text.
        app.node("Currency symbol").performTextClearance()
        app.node("Currency symbol").performTextInput("$")
        app.click("Save business profile")
        app.waitFor("Business details saved.")
        app.click("Dismiss")
        // The confirmation is dismissed and allowed to go, so the later wait finds the name on the
        // till and not the message.
        rule.waitUntil(5_000) { !app.shown("Business details saved.") }
        app.back()
        app.waitFor("Molly's Ices")
    }

    @Test
    fun aSalesTabletBecomesAKitchenTabletAndCanStillSellInLocalMode() {
        toSettings("Devices")
        app.waitFor("Connect kitchen")
        app.click("Advanced")
        app.click("Use this tablet as kitchen")
        // The role is read from the setup state because the button's effect is not shown as text.
        rule.waitUntil(10_000) { app.setup.ui.value.role == DeviceRole.KITCHEN_CLIENT }
        app.click("Devices")
        app.waitFor("Scan sales pairing")
        app.click("Use this tablet for sales")
        // Switching back to sales offers local mode, and the till's "More" shows that selling
        // works again.
        app.click("Use local mode")
        app.waitFor("More")
        assertTrue(app.setup.ui.value.localMode)
    }

    @Test
    fun aResetTabletConnectionStaysPausedUntilResumed() {
        toSettings("Devices")
        // Granted before the reset, so resuming the connection is not stopped by a permission
        // prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        app.click("Reset this tablet connection")
        app.waitFor("Tablet connection paused", part = true)
        app.click("Resume connection")
        rule.waitUntil(10_000) { !app.shown("Tablet connection paused", part = true) }
        app.waitFor("Reset this tablet connection")
        app.waitFor("Refresh join code")
    }

    @Test
    fun aBackupIsExportedAndOnlyABackupFileIsRestored() {
        toSettings("Backup")
        val backup = File(rule.activity.cacheDir, "backup.json")
        app.click("Export must-never-lose data")
        pick(backup)
        app.waitFor("Backup saved with menu, photos, settings and orders.")
        // Export writes to the picked file, so a non-empty file shows that it was saved.
        assertTrue(backup.length() > 0)

        // Any file that is not a backup must fail to restore. The failure is read from the state
        // message's prefix.
        val notBackup = File(rule.activity.cacheDir, "notes.txt").apply { writeText("shopping list") }
        app.click("Import backup")
        pick(notBackup)
        app.click("Replace and restore")
        rule.waitUntil(10_000) { app.setup.ui.value.message?.startsWith("Restore failed") == true }

        app.click("Import backup")
        pick(backup)
        app.click("Replace and restore")
        // Restoring the real backup afterwards shows that the failed attempt left restore working.
        app.waitFor("Backup restored. Existing orders retained; original menu archived.")
    }

    @Test
    fun advancedPinsTheAppOpensWifiSettingsAndShowsTheBuild() {
        toSettings("Advanced")
        app.waitFor("App ${BuildConfig.VERSION_NAME} • ${BuildConfig.APPLICATION_ID}")
        val manager = rule.activity.getSystemService(ActivityManager::class.java)!!
        app.toggle("Pin this app to the screen")
        // Pinning is a toggle. Lock-task mode is polled on ActivityManager until it changes each
        // way.
        rule.waitUntil(5_000) { manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE }
        app.toggle("Pin this app to the screen")
        rule.waitUntil(5_000) { manager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE }
        app.click("Open Wi-Fi Settings")
        // The Wi-Fi button only starts an activity, which the shadow records by its action.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(rule.activity).nextStartedActivity.action)
        app.click("Re-run device setup")
        app.waitFor("Join as Kitchen Display")
        // Re-running setup leaves the till, so its "More" is gone.
        assertFalse(app.shown("More"))
    }
}
