/*
 * Keeps a local-only Wi‑Fi hotspot running while callers want it, and publishes its credentials or
 * errors through a StateFlow. startLocalOnlyHotspot records the wish and asks WifiManager for a
 * reservation. The callback either stores the reservation and fills HotspotState, or clears it and
 * schedules a delayed retry when the hotspot stops or fails. stop clears the wish, cancels any
 * retry and closes the reservation. desiredActive, starting and reservation are shared between
 * callers, the callback and the retry coroutine.
 */
package com.talveto.pos.network.discovery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.talveto.pos.core.DispatcherProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Manages Wi-Fi hotspot / LocalOnlyHotspot so both tablets can share one Wi‑Fi network.
 *
 * Uses only [WifiManager.startLocalOnlyHotspot] (no tethering UI). Credentials come from the
 * reservation; auto-restarts when the system stops the hotspot.
 */
@Singleton
class HotspotManager @Inject constructor(
    @ApplicationContext private val context: Context,
    dispatchers: DispatcherProvider,
) {
    private val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the scope, so later retries
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)

    private val _state = MutableStateFlow(HotspotState())
    val state: StateFlow<HotspotState> = _state.asStateFlow()

    /**
     * True from startLocalOnlyHotspot until stop. The callbacks and the retry coroutine read it to
     * decide whether to keep or restart the hotspot.
     */
    @Volatile private var desiredActive = false
    /**
     * Non-null only while a hotspot is running, and closing it releases the hotspot.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    /**
     * Retries since the last successful start, between 1 and 6 once a retry is scheduled, and
     * reset to 0 on start and on stop.
     */
    @Volatile private var restartAttempts = 0
    @Volatile private var restartJob: Job? = null
    /**
     * Set while a request is in flight, so a second call does not issue a duplicate request before
     * the callback arrives.
     */
    @Volatile private var starting = false

    @Synchronized
    fun startLocalOnlyHotspot() {
        desiredActive = true
        // The wish is recorded even on this early return, so a running or pending hotspot is left
        // alone and still counts as wanted.
        if (reservation != null || starting) return
        // Android 13 and later gate local-only hotspots on NEARBY_WIFI_DEVICES, and older versions
        // need fine location.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        // Without the permission, no request is made and no retry is scheduled, so the user must
        // call again after granting it.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            _state.value = HotspotState(
                error = "Allow Nearby devices / Location for this app, then tap Connect kitchen again.",
            )
            return
        }
        starting = true
        try {
            wifiManager.startLocalOnlyHotspot(
                object : WifiManager.LocalOnlyHotspotCallback() {
                    override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                        // stop ran while the request was pending, so the new reservation is closed
                        // at once instead of being kept.
                        if (!desiredActive) {
                            starting = false
                            res.close()
                            return
                        }
                        reservation = res
                        starting = false
                        restartAttempts = 0
                        // Either credential may be null if reading the configuration fails, yet
                        // the state still reports the hotspot as active.
                        val (ssid, passphrase) = extractCredentials(res)
                        _state.update {
                            HotspotState(
                                isActive = true,
                                mode = HotspotMode.LOCAL_ONLY,
                                ssid = ssid,
                                passphrase = passphrase,
                                error = null,
                            )
                        }
                        Timber.i("LocalOnlyHotspot started: ssid=%s", ssid)
                    }

                    override fun onStopped() {
                        starting = false
                        Timber.w("LocalOnlyHotspot stopped")
                        reservation = null
                        _state.update { HotspotState() }
                        // A stop retries from a 1.5 s base, shorter than the 4 s base used after a
                        // failure.
                        scheduleRestartIfDesired(1500L)
                    }

                    override fun onFailed(reason: Int) {
                        starting = false
                        Timber.w("LocalOnlyHotspot failed: code=%d", reason)
                        reservation = null
                        _state.update {
                            HotspotState(
                                error = "Hotspot unavailable (code $reason). " +
                                    "Join both tablets to one Wi-Fi or use manual IP / QR.",
                            )
                        }
                        scheduleRestartIfDesired(4000L)
                    }
                },
                null,
            )
        } catch (e: SecurityException) {
            // Permission was revoked between the check and the call. As on the missing-permission
            // path, no retry is scheduled.
            starting = false
            _state.value = HotspotState(
                error = "Allow Nearby devices / Location in Android app permissions, then tap Connect kitchen again.",
            )
        } catch (e: Throwable) {
            starting = false
            Timber.w(e, "startLocalOnlyHotspot threw")
            _state.update { HotspotState(error = e.message) }
        }
    }

    @Synchronized
    fun stop() {
        // Cleared first so that any callback or retry that runs afterwards closes the reservation
        // or skips the restart.
        desiredActive = false
        restartJob?.cancel()
        restartJob = null
        restartAttempts = 0
        // runCatching keeps an exception from close from stopping the field resets below.
        runCatching { reservation?.close() }
        reservation = null
        _state.update { HotspotState() }
    }

    private fun scheduleRestartIfDesired(delayMs: Long) {
        if (!desiredActive) return
        // For example, repeated stops with a 1500 ms base wait 1500, 3000, 6000, 12000 and 24000
        // ms, then 30000 ms at attempt 6. Repeated failures with a 4000 ms base wait 4000, 8000
        // and 16000 ms, then 30000 ms.
        restartAttempts = (restartAttempts + 1).coerceAtMost(6)
        // Only one retry is pending at a time, because a newer stop or failure replaces the older
        // timer.
        restartJob?.cancel()
        restartJob = scope.launch {
            // Exponential backoff on the current attempt count, capped at 30 s.
            val backoff = (delayMs * (1L shl (restartAttempts - 1))).coerceAtMost(30_000L)
            delay(backoff)
            // Rechecked after the wait because stop or a successful start may have happened during
            // it.
            if (desiredActive && reservation == null) {
                Timber.i("Auto-restarting LocalOnlyHotspot (attempt %d)", restartAttempts)
                startLocalOnlyHotspot()
            }
        }
    }

    private fun extractCredentials(res: WifiManager.LocalOnlyHotspotReservation): Pair<String?, String?> {
        return runCatching {
            // Android 11 and later expose SoftApConfiguration, while older versions only offer the
            // deprecated WifiConfiguration with quoted fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val config: SoftApConfiguration = res.softApConfiguration
                val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    config.wifiSsid?.toString()?.trim('"')
                } else {
                    @Suppress("DEPRECATION")
                    config.ssid
                }
                val pass = config.passphrase
                ssid to pass
            } else {
                @Suppress("DEPRECATION")
                val wc = res.wifiConfiguration
                wc?.SSID?.trim('"') to wc?.preSharedKey?.trim('"')
            }
        }.getOrElse { null to null }
    }

}
