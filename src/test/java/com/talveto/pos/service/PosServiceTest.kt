/*
 * Drives the foreground service under Robolectric from the start request to destruction. The
 * controller's start is seen only as a recorded intent, and that intent is used to build and
 * create the service. Role changes written to the service's settings repository must then start or
 * stop the coordinator's host server. Stopping and destroying the service must leave that server
 * stopped. `waitUntil` polls each time because the service reacts to settings asynchronously.
 */
package com.talveto.pos.service

import android.app.Application
import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.network.freePort
import com.talveto.pos.network.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background service keeps the tablet link running, through the app's own Dagger component. */
@RunWith(RobolectricTestRunner::class)
class PosServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun `the controller starts the service, which applies the role at start and on change and stops the link when destroyed`() {
        // Robolectric records the start request instead of running the service, hence
        // `nextStartedService` below.
        PosServiceController(app).start()
        val intent = shadowOf(app).nextStartedService
        assertEquals(PosForegroundService::class.java.name, intent.component!!.className)
        // `create()` runs `onCreate` only; the start command is delivered separately, after the
        // role is set.
        val controller = Robolectric.buildService(PosForegroundService::class.java, intent).create()
        val service = controller.get()
        val server = service.coordinator.serverState
        // The role and a free port are written before `startCommand`, so the first command already
        // sees the host role without clashing on a busy port.
        runBlocking { service.settingsRepository.update { it.copy(role = DeviceRole.CASHIER_HOST, hostPort = freePort()) } }
        controller.startCommand(0, 1)
        waitUntil("the host link") { server.value.isRunning }
        waitUntil("the notification") {
            shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TEXT) == "Running as the Sales tablet"
        }
        assertEquals("Scoop POS is connected", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        // Switching to `UNSET` while the service keeps running must stop the host; switching back
        // must start it again with no new start command.
        runBlocking { service.settingsRepository.update { it.copy(role = DeviceRole.UNSET) } }
        waitUntil("the role change to stop the host") { !server.value.isRunning }
        runBlocking { service.settingsRepository.update { it.copy(role = DeviceRole.CASHIER_HOST) } }
        waitUntil("the role change to start the host") { server.value.isRunning }

        PosServiceController(app).stop()
        assertEquals(PosForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The server is checked right after `destroy()` with no polling, so destruction must stop
        // the link before it returns; the controller's `stop()` above only records an intent.
        controller.destroy()
        assertFalse(server.value.isRunning)
    }
}
