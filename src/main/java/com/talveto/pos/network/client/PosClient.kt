/*
 * Keeps this tablet linked to a sales tablet over a pinned TLS 1.3 WebSocket and mirrors orders,
 * menu and settings from it. start builds the Ktor/OkHttp client and launches a loop that opens
 * sessions and retries with capped, jittered backoff, cut short when Wi-Fi returns. Each session
 * sends Hello, accepts nothing but Pong or ErrorMessage until a matching Welcome, then uploads
 * replica pages, pulls snapshots, stores upserts and answers with acks, all through one bounded
 * outgoing channel drained by a sender coroutine. Status proposals are written to the outbox first
 * and resent after each complete snapshot until acked or rejected, while progress is published
 * through state.
 */
package com.talveto.pos.network.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.talveto.pos.BuildConfig
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.Clock
import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.data.local.dao.OutboxDao
import com.talveto.pos.data.local.entity.OutboxEntity
import com.talveto.pos.domain.model.BusinessLogo
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.OrderRepository
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.network.ClientNetworkState
import com.talveto.pos.network.ConnectionStatus
import com.talveto.pos.network.discovery.LocalLink
import com.talveto.pos.network.protocol.PosCodec
import com.talveto.pos.network.protocol.PosMessage
import com.talveto.pos.owner.OwnerSync
import com.talveto.pos.security.TabletTls
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.ConnectionSpec
import okhttp3.TlsVersion
import timber.log.Timber

/**
 * One shared instance whose fields outlive sessions, so per-session values such as lastPongAt and
 * replicaMessageId are reset when each session begins.
 */
@Singleton
class PosClient @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val orderRepository: OrderRepository,
    private val outboxDao: OutboxDao,
    private val dispatchers: DispatcherProvider,
    internal val clock: Clock,
    private val settings: SettingsRepository,
    private val catalog: CatalogRepository,
    private val localLink: LocalLink,
    internal val ownerSync: Lazy<OwnerSync>
) {
    internal val _state = MutableStateFlow(ClientNetworkState())
    val state: StateFlow<ClientNetworkState> = _state.asStateFlow()
    /**
     * Serializes flushes so two flushes never walk the pending rows at the same time and mark the
     * same row twice.
     */
    private val outboxFlushMutex = Mutex()
    /**
     * Random per instance and sent in every Hello, so it stays the same across reconnects of this
     * instance.
     */
    private val clientId = UUID.randomUUID().toString()

    /**
     * Written by the Pong handler and read by the heartbeat coroutine on other threads.
     */
    @Volatile
    internal var lastPongAt: Long = 0L

    /**
     * The live session's channel, or null between sessions; a trySend on null does nothing, and
     * queued status changes still sit in the outbox.
     */
    @Volatile
    private var currentOutgoing: SendChannel<PosMessage>? = null
    @Volatile
    private var scope: CoroutineScope? = null
    @Volatile
    private var httpClient: HttpClient? = null
    /**
     * Host, port and pin joined into one key; empty while stopped, and compared by start to ignore
     * a repeated start for the same target.
     */
    private var runningEndpoint: String = ""

    /**
     * True while the client holds a connection scope, including while it
     * waits to reconnect.
     */
    fun isRunning(): Boolean = scope != null

    /**
     * Id of the ReplicaBatch still waiting for its Ack, with replicaNext holding the cursor for
     * the following page or null after the last page.
     */
    internal var replicaMessageId: String? = null
    private var replicaNext: String? = null

    /**
     * Rejects an invalid pin by stopping any running client; an identical endpoint while running
     * returns at once; otherwise the old scope and client are torn down and fresh ones built.
     */
    @Synchronized
    fun start(hostIp: String, port: Int = BuildConfig.LOCAL_POS_PORT, certificatePin: String = "") {
        if (!TabletTls.validPin(certificatePin)) {
            stopInternal()
            _state.update {
                it.copy(
                    status = ConnectionStatus.ERROR,
                    lastError = "Update both tablets, then scan the sales tablet QR once to secure the connection. Local sales remain available."
                )
            }
            return
        }
        // The pin is part of the key, so scanning a new pin for the same host and port forces a
        // restart.
        val endpoint = "$hostIp:$port:$certificatePin"
        if (scope != null && runningEndpoint == endpoint) return
        if (hostIp.isBlank()) {
            _state.update { it.copy(status = ConnectionStatus.ERROR, lastError = "Host IP not set") }
            return
        }
        // Cancels the previous loop and closes its client before the new ones are stored, so two
        // loops never share the fields.
        stopInternal()
        runningEndpoint = endpoint
        // SupervisorJob keeps one failing child from cancelling the whole connection scope.
        val newScope = CoroutineScope(SupervisorJob()) + dispatchers.io
        scope = newScope

        val client = HttpClient(OkHttp) {
            engine {
                config {
                    // The pinned server certificate is authoritative at the TCP endpoint. Standard OkHttp
                    // hostname/CA validation would reject the pinned local certificate.
                    val trustManager = TabletTls.trustManager(certificatePin)
                    // The context trusts only the pinned trust manager, so the handshake accepts
                    // no certificate the pin rejects.
                    val sslContext = javax.net.ssl.SSLContext.getInstance("TLS").apply {
                        init(null, arrayOf<javax.net.ssl.TrustManager>(trustManager), null)
                    }
                    sslSocketFactory(sslContext.socketFactory, trustManager)
                    // Instead of matching the hostname, reruns the pin check on the peer chain;
                    // any exception, including a non-X509 certificate, yields false and fails the
                    // connection.
                    hostnameVerifier { _, session -> runCatching {
                        val certificates = session.peerCertificates.map { it as X509Certificate }.toTypedArray()
                        trustManager.checkServerTrusted(certificates, "RSA")
                        true
                    }.getOrDefault(false) }
                    // Limits negotiation to TLS 1.3 on the modern spec.
                    connectionSpecs(listOf(ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_3).build()))
                }
            }
            install(WebSockets) {
                // No maxFrameSize: the OkHttp engine refuses every session that sets one. The
                // sales tablet's server caps frames at 24 MiB.
            }
            install(HttpTimeout) {
                // Only the connect phase is timed; a stalled open socket is caught by the
                // ping/pong heartbeat.
                connectTimeoutMillis = 8_000
            }
        }
        httpClient = client

        _state.update {
            it.copy(status = ConnectionStatus.CONNECTING, hostIp = hostIp, port = port, lastError = null)
        }

        // Registered before the loop starts, so Wi-Fi returning during the first attempt can
        // already end its backoff.
        registerNetworkCallback()

        newScope.launch {
            connectionLoop(client, hostIp, port)
        }
    }

    /**
     * stopInternal leaves the status alone so start's error paths can set their own; this public
     * stop reports DISCONNECTED.
     */
    @Synchronized
    fun stop() {
        stopInternal()
        _state.update { it.copy(status = ConnectionStatus.DISCONNECTED) }
    }

    /**
     * Clears the endpoint and outgoing channel before cancelling, so trySends that arrive
     * meanwhile are dropped rather than queued to a dying session.
     */
    private fun stopInternal() {
        runningEndpoint = ""
        currentOutgoing = null
        unregisterNetworkCallback()
        scope?.cancel()
        scope = null
        httpClient?.close()
        httpClient = null
    }

    // Event-driven reconnect signal: Wi-Fi returning wakes the backoff
    // immediately instead of waiting out up to ~8s (+jitter). A conflated channel
    // lets a network-available event land even during an active session.
    internal val reconnectWakeups = Channel<Unit>(Channel.CONFLATED)

    @Volatile
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Looked up on first registration only, then reused.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Registers once per run; the guard stops duplicates, and the request matches only Wi-Fi
     * networks.
     */
    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Runs on a connectivity callback thread; trySend on a conflated channel never blocks
            // it.
            override fun onAvailable(network: Network) {
                Timber.i("Network available — waking kitchen reconnect")
                reconnectWakeups.trySend(Unit)
            }
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        // A register failure degrades to backoff-timer reconnect instead of crashing.
        try {
            connectivityManager.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (throwable: Throwable) {
            Timber.w(throwable, "registerNetworkCallback failed")
        }
    }

    /**
     * Errors from unregistering are swallowed and the field is cleared either way, so a later
     * start can register again.
     */
    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            runCatching { connectivityManager.unregisterNetworkCallback(it) }
        }
        networkCallback = null
    }

    /**
     * The same messageId goes into the outbox row and the message, so the server's Ack for it
     * removes the row through ackByMessageId.
     */
    suspend fun proposeStatusChange(orderId: String, target: OrderStatus) {
        val messageId = UUID.randomUUID().toString()
        val message = PosMessage.ProposeStatusChange(messageId, orderId, target)
        outboxDao.enqueue(
            OutboxEntity(messageId = messageId, createdAt = clock.now(), payloadJson = PosCodec.encode(message))
        )
        refreshOutboxCount()
        // Best-effort live send; if no session or the channel is full, the stored row is sent by
        // the next flushOutbox.
        currentOutgoing?.trySend(message)
    }

    /**
     * Fire-and-forget: dropped when no session is open.
     */
    fun requestSync() {
        currentOutgoing?.trySend(PosMessage.SyncRequest())
    }

    /**
     * Each pass re-reads localLink.discoveredHost, so a discovered host wins over the one given to
     * start; attempt returns to 0 after a session that ends without throwing.
     */
    private suspend fun connectionLoop(client: HttpClient, host: String, port: Int) {
        var attempt = 0
        val activeScope = scope ?: return
        while (activeScope.isActive) {
            try {
                val currentHost = localLink.discoveredHost ?: host
                val url = "wss://$currentHost:$port/pos"
                client.webSocket(urlString = url) {
                    runSession()
                    attempt = 0
                }
            } catch (throwable: Throwable) {
                // Cancellation from stop ends the loop; a CancellationException while this scope
                // is still active is treated like any session error and retried.
                if (throwable is CancellationException && !activeScope.isActive) throw throwable
                Timber.w(throwable, "Client session error")
                _state.update {
                    it.copy(status = ConnectionStatus.ERROR, lastError = throwable.message)
                }
            }

            // Clears the shared channel only if no newer start has replaced this loop's scope.
            if (scope === activeScope) currentOutgoing = null
            if (!activeScope.isActive) break
            // Backoff uses attempt before it is incremented, so the first retry waits about one
            // second.
            val backoffMs = nextBackoff(attempt)
            attempt++
            _state.update { it.copy(status = ConnectionStatus.RECONNECTING) }
            // Backoff is an escape hatch, not the only trigger: wait,
            // but wake early the moment Wi-Fi returns. False = timer expired.
            val woken = withTimeoutOrNull(backoffMs) {
                reconnectWakeups.receive()
                true
            } ?: false
            // A Wi-Fi wake-up resets the ladder, so a failure right after Wi-Fi returns retries
            // after about one second again.
            if (woken) attempt = 0
        }
    }

    /**
     * Publishes the channel and resets lastPongAt before anything else, otherwise the heartbeat
     * could measure against a stale pong and close a new session at once.
     */
    internal suspend fun DefaultClientWebSocketSession.runSession() {
        // Holds 128 messages; trySend fails when full, while send suspends until the sender drains
        // space.
        val outgoing = Channel<PosMessage>(128)
        currentOutgoing = outgoing
        lastPongAt = clock.now()

        // Sender, sync and heartbeat live in their own scope, cancelled in finally so none
        // outlives the socket.
        val sessionScope = CoroutineScope(SupervisorJob()) + dispatchers.io
        val expectedBusiness = ownerSync.get().localBusiness()
        var pinnedBusiness = false
        try {
            // Sender.
            sessionScope.launch {
                // Stops after the first failed send; otherwise ends when the channel is closed in
                // finally.
                for (msg in outgoing) {
                    try {
                        send(Frame.Text(PosCodec.encode(msg)))
                    } catch (throwable: Throwable) {
                        Timber.w(throwable, "Client send error")
                        break
                    }
                }
            }

            // Cleared so an Ack carried over from an earlier session cannot advance a replica
            // upload.
            replicaMessageId = null
            val transportToken = settings.current().transportToken
            outgoing.trySend(
                PosMessage.Hello(clientId, "KITCHEN_CLIENT", token = transportToken, business = expectedBusiness)
            )

            // Periodically asks the sales tablet for updates.
            sessionScope.launch {
                // Every 5 s a plain SyncRequest keeps pulling updates for as long as the session
                // is open.
                while (isActive) {
                    delay(5_000)
                    outgoing.trySend(PosMessage.SyncRequest())
                }
            }

            // Ping / pong heartbeat.
            sessionScope.launch {
                // Pings every 10 s, then closes once more than 30 s have passed since the last
                // pong; with a last pong at t, the close lands on the first tick after t + 30000,
                // about 30 to 40 s later.
                while (isActive) {
                    delay(10_000)
                    outgoing.trySend(PosMessage.Ping(clock.now()))
                    if (clock.now() - lastPongAt > 30_000) {
                        Timber.w("No pong for 30s; closing")
                        close()
                        break
                    }
                    _state.update { it.copy(lastHeartbeatAt = lastPongAt) }
                }
            }

            // Non-text frames are ignored and text that does not decode is skipped.
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val message = PosCodec.decodeOrNull(frame.readText()) ?: continue
                // If the local business changed mid-session, the require throws and ends the
                // session; the loop shows the message and reconnects.
                if (expectedBusiness != ownerSync.get().localBusiness()) {
                    require(false) { "Business account changed; reconnect both tablets." }
                }
                // A Welcome is accepted once per session and only for the expected business; a
                // second one fails.
                if (message is PosMessage.Welcome) {
                    require(!pinnedBusiness && message.business == expectedBusiness) { "These tablets belong to different businesses. Use the same business account on both tablets." }
                    pinnedBusiness = true
                }
                // Until the business is pinned, only ErrorMessage and Pong may pass; any other
                // message ends the session.
                require(pinnedBusiness || message is PosMessage.ErrorMessage || message is PosMessage.Pong) { "Business verification required before syncing." }
                handleIncoming(message, outgoing)
            }
        } finally {
            // Unpublishes the channel only if it is still this session's, and closing it ends the
            // sender loop.
            sessionScope.cancel()
            if (currentOutgoing === outgoing) currentOutgoing = null
            outgoing.close()
        }
    }

    private suspend fun handleIncoming(
        message: PosMessage,
        outgoing: SendChannel<PosMessage>
    ) {
        when (message) {
            is PosMessage.Welcome -> {
                // Any protocol version but 8 ends the session; otherwise the upload of local
                // orders starts from the empty cursor.
                require(message.protocolVersion == 8) { "Update both tablets before connecting." }
                sendReplicaPage(outgoing, "")
            }
            is PosMessage.MenuSnapshot -> {
                catalog.receiveStandby(message.transfer)
                // Each setting is replaced only when the snapshot supplies it, and a logo failing
                // BusinessLogo.valid keeps the stored one.
                settings.update {
                    it.copy(
                        businessName = message.businessName ?: it.businessName,
                        businessLogo = message.businessLogo?.takeIf(BusinessLogo::valid) ?: it.businessLogo,
                        currencySymbol = message.currencySymbol ?: it.currencySymbol,
                        collectionMessage = message.collectionMessage ?: it.collectionMessage
                    )
                }
            }
            is PosMessage.Pong -> {
                lastPongAt = clock.now()
                _state.update { it.copy(lastHeartbeatAt = lastPongAt) }
            }
            is PosMessage.Snapshot -> {
                // A failed save throws and ends the session; a null nextAfterId marks the last
                // page, so only then does the status become CONNECTED and the outbox flush.
                message.orders.forEach { requireSaved(orderRepository.upsertFromRemote(it)) }
                if (message.nextAfterId == null) {
                    _state.update { it.copy(status = ConnectionStatus.CONNECTED, lastError = null) }
                    flushOutbox(outgoing)
                } else outgoing.send(PosMessage.SyncRequest(afterId = message.nextAfterId))
            }
            is PosMessage.OrderUpserted -> {
                // The Ack is sent only after the save succeeds; a failed save throws first, so no
                // Ack goes out.
                requireSaved(orderRepository.upsertFromRemote(message.order))
                outgoing.trySend(PosMessage.Ack(message.messageId))
            }
            is PosMessage.Ack -> {
                // The Ack for the current replica batch sends the next page or, after the last
                // page, a SyncRequest that starts the snapshot.
                if (message.messageId == replicaMessageId) {
                    val nextCursor = replicaNext
                    replicaMessageId = null
                    if (nextCursor != null) sendReplicaPage(outgoing, nextCursor) else outgoing.send(PosMessage.SyncRequest())
                }
                outboxDao.ackByMessageId(message.messageId)
                refreshOutboxCount()
            }
            is PosMessage.ErrorMessage -> {
                _state.update { it.copy(lastError = "${message.code}: ${message.detail}") }
                // If the server rejected a specific status change, drop it
                // from the outbox so a reconnect does not re-send it.
                val rejectedId = message.relatedMessageId
                // Drops only the rejected row named by relatedMessageId; other error codes leave
                // the outbox unchanged.
                if (message.code == "status_rejected" && rejectedId != null) {
                    outboxDao.ackByMessageId(rejectedId)
                    refreshOutboxCount()
                }
                // Pairing and business faults end the session.
                if (message.code == "pairing_required" || message.code == "business_mismatch") {
                    // error throws, ending the session; the connection loop reports it and retries
                    // after backoff.
                    error(message.detail)
                }
            }
            else -> Unit
        }
    }

    /**
     * Turns a failed save into an exception so the session ends instead of skipping the order.
     */
    private fun requireSaved(result: AppResult<Order>) { if (result is AppResult.Failure) error(result.error.message) }

    /**
     * Sets a next cursor only for a full page of 100: a full page yields the 100th order's id,
     * while 37 orders or none yield null, so that Ack moves on to a SyncRequest.
     */
    internal suspend fun sendReplicaPage(outgoing: SendChannel<PosMessage>, after: String) {
        val page = orderRepository.syncPage(after)
        replicaMessageId = UUID.randomUUID().toString(); replicaNext = page.lastOrNull()?.id?.takeIf { page.size == 100 }
        outgoing.send(PosMessage.ReplicaBatch(replicaMessageId!!, page))
    }

    /**
     * Rows that do not decode are quarantined and skipped; the first failed trySend stops the
     * pass, so a long backlog may go out only in part and the rest waits for the next complete
     * snapshot.
     */
    internal suspend fun flushOutbox(
        outgoing: SendChannel<PosMessage>
    ) {
        outboxFlushMutex.withLock {
            for (entity in outboxDao.pending()) {
                val decoded = PosCodec.decodeOrNull(entity.payloadJson)
                if (decoded == null) {
                    outboxDao.quarantine(entity.messageId, clock.now())
                    continue
                }
                val result = outgoing.trySend(decoded)
                if (result.isSuccess) {
                    outboxDao.markAttempt(entity.messageId, clock.now())
                } else {
                    // Channel full or closed: later rows remain pending without mutating their attempt count.
                    break
                }
            }
            refreshOutboxCount()
            // Any quarantined row, from this pass or earlier, keeps this message in lastError.
            if (outboxDao.quarantinedCount() > 0) {
                _state.update { it.copy(lastError = "A saved update needs support review. Its original data is retained.") }
            }
        }
    }

    private suspend fun refreshOutboxCount() {
        val count = outboxDao.count()
        _state.update { it.copy(pendingOutbox = count) }
    }

    private fun nextBackoff(attempt: Int): Long {
        // Escape-hatch timer; network callbacks can wake the reconnect earlier.
        val capped = minOf(1000L shl minOf(attempt, 5), 8_000L)
        // Adds 0 to 399 ms of jitter, since the upper bound is exclusive.
        return capped + Random.nextLong(0, 400)
    }
}
