/*
 * Turns the stored device role into running network services and passes their state flows through
 * to callers. applyRole launches work on an IO scope, serialises it with a mutex, and fills in
 * missing host tokens. It then takes the instance monitor, checks a generation counter and starts
 * or stops the server, client, local link and hotspot. stopAll bumps that counter under the same
 * monitor, so work captured earlier finds a mismatch and exits without starting anything. For the
 * host role, a polling job restarts the server whenever it is found not running.
 */
package com.talveto.pos.network

import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.network.client.PosClient
import com.talveto.pos.network.discovery.HotspotManager
import com.talveto.pos.network.discovery.HotspotState
import com.talveto.pos.network.discovery.LocalLink
import com.talveto.pos.network.discovery.NetworkInfoProvider
import com.talveto.pos.network.server.PosServer
import timber.log.Timber
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reconciles the persisted device role with the running networking services, and
 * exposes transport status for the UI.
 *
 *  - CASHIER_HOST  → make sure pairing and transport tokens exist, start the embedded
 *    server, advertise it, optionally start a local-only hotspot and keep retrying
 *    the server while the host role stays current.
 *  - KITCHEN_CLIENT → stop any server, join the local link and connect the client
 *    to the configured host address.
 *  - UNSET          → tear everything down.
 *
 * Call [applyRole] whenever the role/host settings change.
 */
@Singleton
class PosCoordinator @Inject constructor(
    private val server: PosServer,
    private val client: PosClient,
    private val hotspotManager: HotspotManager,
    private val settingsRepository: SettingsRepository,
    val networkInfoProvider: NetworkInfoProvider,
    private val localLink: LocalLink,
    dispatchers: DispatcherProvider,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and the other work
     * launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)
    /**
     * Serialises applyRole bodies and restart's stop step, so overlapping calls cannot interleave
     * token creation or service changes.
     */
    private val lifecycleMutex = Mutex()
    /**
     * Each request captures this value when called, and stopAll increments it. For example,
     * applyRole captures 3, then stopAll moves it to 4 before the coroutine runs; the check finds
     * 3 != 4 and nothing is started.
     */
    private val lifecycleGeneration = AtomicLong()
    /**
     * Handle to the host polling loop, read and replaced only while holding the instance monitor.
     */
    private var hostRecovery: Job? = null

    val linkMessage: StateFlow<String?> = localLink.message
    val serverState: StateFlow<ServerNetworkState> = server.state
    val clientState: StateFlow<ClientNetworkState> = client.state
    val hotspotState: StateFlow<HotspotState> = hotspotManager.state

    /** Reconcile networking services with the current role settings. */
    fun applyRole() {
        // Captured before launching, so a stopAll between this call and the coroutine running is
        // still detected.
        val generation = lifecycleGeneration.get()
        scope.launch {
            lifecycleMutex.withLock {
                var settings = settingsRepository.current()
            if (
                settings.role == DeviceRole.CASHIER_HOST &&
                    settings.pairingToken.isBlank()
            ) {
                // The pairing token is two random UUID strings joined together. Settings are
                // re-read so later steps see the stored value.
                settingsRepository.update {
                    it.copy(pairingToken = "${UUID.randomUUID()}${UUID.randomUUID()}")
                }
                settings = settingsRepository.current()
            }
            if (
                settings.role == DeviceRole.CASHIER_HOST &&
                    settings.transportToken.isBlank()
            ) {
                // 32 random bytes become 64 lowercase hex characters. Masking with 0xff turns a
                // negative byte such as -1 into "ff" rather than a sign-extended value.
                val token = ByteArray(32).also(SecureRandom()::nextBytes)
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                settingsRepository.update {
                    it.copy(transportToken = token)
                }
                settings = settingsRepository.current()
                }

            // Same monitor as stopAll's @Synchronized and the polling check, so the generation
            // test and the service changes cannot straddle a stopAll.
            synchronized(this@PosCoordinator) {
            // Returning from launch also leaves withLock, which releases the mutex.
            if (generation != lifecycleGeneration.get()) return@launch
            when (settings.role) {
                DeviceRole.CASHIER_HOST -> {
                    Timber.i("Coordinator: starting HOST server on :%d", settings.hostPort)
                    // The client is stopped and the link left before serving, so the device does
                    // not run both roles at once.
                    client.stop()
                    localLink.leave()
                    server.start(settings.hostPort)
                    localLink.advertise(settings.pairingToken, settings.hostPort)
                    // The hotspot is only started here, never stopped, when the setting is off.
                    if (settings.hotspotEnabled) hotspotManager.startLocalOnlyHotspot()
                    monitorHost(generation)
                }
                DeviceRole.KITCHEN_CLIENT -> {
                    // Leaving the host role ends the polling loop before the server is stopped.
                    hostRecovery?.cancel()
                    hostRecovery = null
                    server.stop()
                    localLink.stopAdvertising()
                    localLink.join(settings)
                    // With no host address configured, only the link join happens.
                    if (settings.hostIp.isNotBlank()) {
                        Timber.i(
                            "Coordinator: connecting CLIENT to %s:%d",
                            settings.hostIp,
                            settings.hostPort,
                        )
                        client.start(
                            settings.hostIp,
                            settings.hostPort,
                            settings.hostCertificatePin,
                        )
                    }
                }
                DeviceRole.UNSET -> {
                    hostRecovery?.cancel()
                    hostRecovery = null
                    server.stop()
                    client.stop()
                    localLink.leave()
                    localLink.stopAdvertising()
                    hotspotManager.stop()
                }
            }
            }
            }
        }
    }

    /**
     * Periodically checks the host while the host role of this lifecycle generation
     * remains current, restarting and re-advertising the server whenever it is not
     * running.
     */
    private fun monitorHost(generation: Long) {
        // If a loop is already active it is reused, and it keeps the generation it started with.
        if (hostRecovery?.isActive == true) return
        hostRecovery = scope.launch {
            while (isActive) {
                // The delay comes first, so the first check runs 5 seconds after the loop starts.
                delay(HOST_RECOVERY_INTERVAL_MS)
                val settings = settingsRepository.current()
                synchronized(this@PosCoordinator) {
                    // The loop ends when it is cancelled, after a stopAll, or once the stored role
                    // is no longer host.
                    if (
                        !isActive ||
                            generation != lifecycleGeneration.get() ||
                            settings.role != DeviceRole.CASHIER_HOST
                    ) {
                        return@launch
                    }
                    if (!server.isRunning) {
                        Timber.i("Retrying kitchen host on :%d", settings.hostPort)
                        server.start(settings.hostPort)
                        localLink.advertise(settings.pairingToken, settings.hostPort)
                    }
                }
            }
        }
    }

    /** Restart transport and re-apply the current role. */
    fun restart() {
        // Captured now so a stopAll issued before this coroutine runs cancels the restart.
        val generation = lifecycleGeneration.get()
        scope.launch {
            // Stops transport only if the generation is unchanged, and reports whether it did.
            val stopped = lifecycleMutex.withLock {
                synchronized(this@PosCoordinator) {
                    if (generation == lifecycleGeneration.get()) {
                        server.stop()
                        client.stop()
                        true
                    } else false
                }
            }
            if (!stopped) return@launch
            synchronized(this@PosCoordinator) {
                // applyRole launches its own coroutine, which waits for the mutex released above;
                // it also captures the generation afresh.
                if (generation == lifecycleGeneration.get()) applyRole()
            }
        }
    }

    /** Re-establish a kitchen link to the configured host. */
    fun reconnectClient() {
        // Unlike applyRole, this path takes neither the mutex nor a generation check.
        scope.launch {
            val settings = settingsRepository.current()
            if (settings.role != DeviceRole.KITCHEN_CLIENT || settings.hostIp.isBlank()) return@launch
            localLink.join(settings, true)
            // Stopping first replaces any existing connection instead of leaving two.
            client.stop()
            client.start(
                settings.hostIp,
                settings.hostPort,
                settings.hostCertificatePin,
            )
        }
    }

    /**
     * The hotspot controls bypass the role and generation checks.
     */
    fun startHotspot() = hotspotManager.startLocalOnlyHotspot()

    fun stopHotspot() = hotspotManager.stop()

    @Synchronized
    fun stopAll() {
        // Incremented first, so pending applyRole, restart and polling work sees the mismatch even
        // if it runs later.
        lifecycleGeneration.incrementAndGet()
        hostRecovery?.cancel()
        hostRecovery = null
        localLink.leave()
        localLink.stopAdvertising()
        server.stop()
        client.stop()
        hotspotManager.stop()
    }

    private companion object {
        const val HOST_RECOVERY_INTERVAL_MS = 5_000L
    }
}
