/*
 * Runs as a foreground service whose notification names the device role, and drives PosCoordinator
 * from the settings. onCreate injects dependencies, creates the notification channel and starts
 * watching link settings; onStartCommand posts the notification at once and applies the role;
 * onDestroy cancels the watcher before stopping all networking.
 */
package com.talveto.pos.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.talveto.pos.R
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.network.PosCoordinator
import dagger.hilt.android.internal.managers.ServiceComponentManager
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keeps the tablet link alive while the app is in the background: applies the device role when
 * started and whenever the role or host settings change, and stops all networking when destroyed.
 */
class PosForegroundService : Service() {
    @Inject lateinit var coordinator: PosCoordinator
    @Inject lateinit var settingsRepository: SettingsRepository

    /**
     * Runs on the main thread, and the supervisor job keeps one failing child from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The injected fields must be set before anything below reads them, so injection runs first.
     */
    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as PosForegroundService_GeneratedInjector)
            .injectPosForegroundService(this)
        super.onCreate()
        // The channel has to exist before startForeground posts a notification on it.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.service_channel_name))
                .setDescription(getString(R.string.service_channel_desc))
                .build()
        )
        // Only the listed link fields are compared, so other settings changes do not re-apply the
        // role; drop(1) skips the value present at start, which onStartCommand already handles.
        scope.launch {
            settingsRepository.settings
                .map { listOf(it.role, it.hostIp, it.hostPort, it.hostCertificatePin, it.pairingToken, it.transportToken, it.peerSsid, it.peerPassword) }
                .distinctUntilChanged()
                .drop(1)
                .collect { link ->
                    showNotification(link.first() as DeviceRole)
                    coordinator.applyRole()
                }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A notification without role text goes up at once, then is replaced once the stored role
        // is read.
        showNotification(null)
        scope.launch { showNotification(settingsRepository.current().role) }
        coordinator.applyRole()
        // Asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    private fun showNotification(role: DeviceRole?) {
        val roleName = when (role) {
            DeviceRole.CASHIER_HOST -> getString(R.string.role_cashier)
            DeviceRole.KITCHEN_CLIENT -> getString(R.string.role_kitchen)
            else -> null
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.service_notification_title))
            .apply { if (roleName != null) setContentText(getString(R.string.service_notification_text, roleName)) }
            .setOngoing(true)
            .build()
        // Reusing the same id updates the shown notification instead of adding another.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling first stops the watcher from re-applying a role after networking is stopped.
        scope.cancel()
        coordinator.stopAll()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "tablet-link"
        const val NOTIFICATION_ID = 8875
    }
}
