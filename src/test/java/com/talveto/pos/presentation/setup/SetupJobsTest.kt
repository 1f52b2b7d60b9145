/*
 * Runs the real activity from its start screen through first-run setup. The chosen role is read
 * from the driver's setup state, and the started service from Robolectric's shadow. One test
 * closes the activity and launches it again to show that the saved choice is offered on the next
 * start. The others reach setup from the till or follow the checklist's links into settings and
 * back.
 */
package com.talveto.pos.presentation.setup

import androidx.compose.ui.test.assertIsEnabled
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.service.PosForegroundService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** First-run setup jobs, from the app's start screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SetupJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Test
    fun theChosenUseIsSavedTheLinkStartsAndTheLastChoiceIsOffered() {
        app.click("Continue offline")
        app.waitFor("How will you use this device?")
        app.click("Sales")
        app.waitFor("1. Your business")
        assertEquals(DeviceRole.CASHIER_HOST, app.setup.ui.value.role)
        // Choosing Sales starts PosForegroundService, which is the first service the shadow
        // recorded as started.
        assertEquals(PosForegroundService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component?.className)

        // The next start of the app, from what was saved.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Either screen may come first, so the test waits for whichever appears and passes the
            // offline step only if it is shown.
            rule.waitUntil(20_000) { app.shown("Continue offline") || app.shown("Continue as Sales") }
            if (app.shown("Continue offline")) app.click("Continue offline")
            app.click("Continue as Sales")
            app.waitFor("More")
        }
    }

    @Test
    fun theBusinessNeedsANameBeforeItsRoleIsChosen() {
        app.toTill()
        app.fromTill("Devices / settings")
        app.click("Advanced")
        app.click("Re-run device setup")
        // Continue stays disabled while the business name is empty.
        app.node("Continue").assertIsNotEnabled()
        app.node("Business name").performTextInput("Molly's Ices")
        app.node("Continue").assertIsEnabled()
        app.click("Continue")
        app.click("One device (Cashier + Kitchen)")
        app.click("Open the sale screen")
        app.waitFor("Molly's Ices")
        assertEquals(DeviceRole.CASHIER_HOST, app.setup.ui.value.role)
    }

    @Test
    fun theChecklistLeadsToSettingsAndTheTill() {
        app.click("Continue offline")
        app.click("Sales")
        app.click("Set up your business")
        app.waitFor("Devices")
        app.waitFor("Advanced")
        app.back()
        app.click("Connect your devices")
        app.waitFor("Connect kitchen")
        app.back()
        app.click("Open the sale screen")
        app.waitFor("More")
    }
}
