/*
 * start runs a Ktor CIO websocket engine on a free loopback port and puts a TLS listener on the
 * requested port in front of it, and stop tears both down. Each websocket session runs serve:
 * until a hello is accepted, every message is treated as one, and afterwards the session pushes
 * the menu and modified orders on child jobs while answering pings, sync requests, replica batches
 * and status proposals. All sessions share the peer set, and the state flow reports running
 * status, port, connected kitchens and the last error.
 */
package com.talveto.pos.network.server

import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.OrderRepository
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.network.ServerNetworkState
import com.talveto.pos.network.protocol.PosCodec
import com.talveto.pos.network.protocol.PosMessage
import com.talveto.pos.owner.OwnerSync
import com.talveto.pos.security.TabletTls
import dagger.Lazy
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * The sales tablet's side of the kitchen link (protocol v8): a websocket server on a loopback port
 * at `/pos`, reached only through a [TabletTlsListener] on the host port. A kitchen must open with
 * a hello carrying this tablet's transport token and the same business; it then gets a welcome,
 * the menu as its standby menu, snapshot pages on request and every order change as it happens,
 * and may send its own orders and status proposals.
 */
@Singleton
class PosServer @Inject constructor(
    private val tls: TabletTls,
    private val orderRepository: OrderRepository,
    private val catalog: CatalogRepository,
    private val settings: SettingsRepository,
    private val ownerSync: Lazy<OwnerSync>,
) {
    /**
     * Changed only through update, so readers always see a whole copy.
     */
    private val _state = MutableStateFlow(ServerNetworkState())
    val state: StateFlow<ServerNetworkState> = _state.asStateFlow()
    val isRunning: Boolean get() = _state.value.isRunning

    /**
     * Random for each process; the welcome uses it only when the settings have no device id.
     */
    private val serverId = UUID.randomUUID().toString()
    /**
     * One marker object for each accepted session; its size is the connected-client count.
     * Concurrent because sessions add and remove entries from their own coroutines.
     */
    private val peers = ConcurrentHashMap.newKeySet<Any>()
    /**
     * engine and listener are changed only inside the synchronized start and stop.
     */
    private var engine: EmbeddedServer<*, *>? = null
    private var listener: TabletTlsListener? = null

    @Synchronized
    fun start(port: Int) {
        // Starting again on the same port while running does nothing; any other call first shuts
        // down whatever is running.
        if (isRunning && _state.value.port == port) return
        stop()
        try {
            // Port 0 lets the system pick a free loopback port, so only the TLS listener is
            // reachable from other devices.
            val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
                install(WebSockets) { maxFrameSize = MAX_FRAME_BYTES }
                routing { webSocket("/pos") { serve() } }
            }.start(wait = false)
            engine = server
            // The bound port is known only after start, so it is read from the first connector;
            // runBlocking holds the caller until then.
            val loopbackPort = runBlocking { server.engine.resolvedConnectors().first().port }
            // The listener accepts TLS on the public port and forwards to the loopback port.
            listener = TabletTlsListener(tls.serverContext(), port).apply { start(loopbackPort) }
            _state.update { it.copy(isRunning = true, port = port, lastError = null) }
        } catch (e: Exception) {
            Timber.w(e, "Kitchen host could not start on :%d", port)
            // Tears down a partial start, such as an engine that runs while its listener failed.
            stop()
            // Records the attempted port with the error; isRunning is already false from stop.
            _state.update { it.copy(port = port, lastError = e.message ?: e.javaClass.simpleName) }
        }
    }

    @Synchronized
    fun stop() {
        // The listener closes first, so no new connections are forwarded; the engine then stops
        // with no grace period and at most 1,000 ms to finish.
        listener?.close()
        listener = null
        engine?.stop(0, 1_000)
        engine = null
        _state.update { it.copy(isRunning = false) }
    }

    private suspend fun DefaultWebSocketServerSession.serve() {
        // A fresh identity object for each session lets the peer set tell sessions apart.
        val peer = Any()
        // Child of the session's job: push coroutines end with the session, and cancelling pushes
        // stops them without closing the session.
        val pushes = Job(coroutineContext[Job])
        // Versions this kitchen already has, so changes it sent itself are not echoed back.
        val known = ConcurrentHashMap<String, Long>()
        try {
            for (frame in incoming) {
                // Non-text frames and text that does not decode are skipped silently, before and
                // after the hello.
                if (frame !is Frame.Text) continue
                val message = PosCodec.decodeOrNull(frame.readText()) ?: continue
                if (peer !in peers) {
                    val answer = answerHello(message)
                    send(answer)
                    if (answer !is PosMessage.Welcome) {
                        // Every answer other than a welcome is an ErrorMessage, and its code
                        // becomes the close reason.
                        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, (answer as PosMessage.ErrorMessage).code))
                        return
                    }
                    peers += peer
                    countPeers()
                    launch(pushes) { pushMenu() }
                    launch(pushes) {
                        orderRepository.observeModifiedOrders().collect { orders ->
                            for (order in orders) {
                                // put returns the previous version, and the order is sent only
                                // when that differs. Example: a replica batch stored version 3, so
                                // an emission with version 3 is skipped and one with version 4 is
                                // sent. known starts empty, so the first emission sends every
                                // listed order.
                                if (known.put(order.id, order.version) != order.version) {
                                    send(PosMessage.OrderUpserted(UUID.randomUUID().toString(), order))
                                }
                            }
                        }
                    }
                    continue
                }
                when (message) {
                    is PosMessage.Ping -> send(PosMessage.Pong(message.timestamp))
                    is PosMessage.SyncRequest -> {
                        val page = orderRepository.syncPage(message.afterId)
                        // The next cursor is the last id only when the page holds PAGE_SIZE
                        // orders; a page of 100 gives the 100th id, a page of 37 gives null,
                        // meaning no more pages.
                        send(PosMessage.Snapshot(page, page.lastOrNull()?.id?.takeIf { page.size == PAGE_SIZE }))
                    }
                    is PosMessage.ReplicaBatch -> {
                        for (order in message.orders) {
                            // Each order is saved on its own; a refused one is logged and recorded
                            // as lastError while the rest of the batch continues.
                            when (val saved = orderRepository.upsertFromRemote(order)) {
                                is AppResult.Success -> known[saved.data.id] = saved.data.version
                                is AppResult.Failure -> {
                                    Timber.w("Kitchen order %s refused: %s", order.id, saved.error.message)
                                    _state.update { it.copy(lastError = saved.error.message) }
                                }
                            }
                        }
                        // The batch is acknowledged even when some of its orders were refused.
                        send(PosMessage.Ack(message.messageId))
                    }
                    is PosMessage.ProposeStatusChange -> {
                        // The changed order reaches every kitchen through the order push above.
                        when (val result = orderRepository.updateStatus(message.orderId, message.target)) {
                            is AppResult.Success -> send(PosMessage.Ack(message.messageId))
                            is AppResult.Failure ->
                                send(PosMessage.ErrorMessage("status_rejected", result.error.message, message.messageId))
                        }
                    }
                    else -> Unit
                }
            }
        } finally {
            // Runs on any exit, whether the peer closes, an error occurs or the session is
            // cancelled; the peer count is refreshed only if this session had been accepted.
            pushes.cancel()
            if (peers.remove(peer)) countPeers()
        }
    }

    /** A welcome for a kitchen with this tablet's transport token and business, else the refusal. */
    private suspend fun answerHello(message: PosMessage): PosMessage {
        val local = settings.current()
        // A blank local token refuses every kitchen; MessageDigest.isEqual compares the tokens
        // without stopping at the first differing byte.
        if (message !is PosMessage.Hello || local.transportToken.isBlank() ||
            !MessageDigest.isEqual(message.token.toByteArray(), local.transportToken.toByteArray())
        ) {
            return PosMessage.ErrorMessage("pairing_required", "Scan the sales tablet QR again to pair this kitchen tablet.")
        }
        // The token is checked first, so an unpaired kitchen gets pairing_required whatever
        // protocol version it sends.
        if (message.protocolVersion != PROTOCOL_VERSION) {
            return PosMessage.ErrorMessage("protocol_mismatch", "Update both tablets before connecting.")
        }
        // Any failure to resolve the local business counts as a mismatch instead of propagating.
        val business = runCatching { ownerSync.get().localBusiness() }.getOrNull()
        if (business == null || business != message.business) {
            return PosMessage.ErrorMessage(
                "business_mismatch",
                "These tablets belong to different businesses. Use the same business account on both tablets.",
            )
        }
        // The kitchen sees the device id from settings, or serverId when that is blank.
        return PosMessage.Welcome(local.deviceId.ifBlank { serverId }, local.businessName, PROTOCOL_VERSION, business)
    }

    /** Sends the menu and business details now and again whenever either changes. */
    private suspend fun DefaultWebSocketServerSession.pushMenu() {
        // Runs again when the menu changes or when the businessOnly projection of the settings
        // changes; distinctUntilChanged keeps other settings edits from resending the menu. A
        // failed export skips only that emission, so the next change tries again.
        combine(catalog.menu, settings.settings.map { it.businessOnly() }.distinctUntilChanged()) { _, business -> business }
            .collect { business ->
                val transfer = runCatching { catalog.exportMenu() }
                    .onFailure { e -> _state.update { it.copy(lastError = e.message) } }
                    .getOrNull() ?: return@collect
                // The menu and the business details go out together in one message.
                send(
                    PosMessage.MenuSnapshot(
                        transfer,
                        business.businessName,
                        business.currencySymbol,
                        business.collectionMessage,
                        business.businessLogo,
                    )
                )
            }
    }

    /**
     * Called after each add or remove, so connectedClients follows the size of the set.
     */
    private fun countPeers() = _state.update { it.copy(connectedClients = peers.size) }

    /**
     * Each message goes out as a single text frame of PosCodec-encoded text.
     */
    private suspend fun DefaultWebSocketServerSession.send(message: PosMessage) = send(Frame.Text(PosCodec.encode(message)))

    private companion object {
        // The kitchen must send exactly this number; any other value is refused with
        // protocol_mismatch.
        const val PROTOCOL_VERSION = 8
        // A snapshot page of exactly this size means more pages may follow.
        const val PAGE_SIZE = 100
        // Matches the client's 24 MiB frame limit, room for a menu with photos.
        const val MAX_FRAME_BYTES = 24L * 1024 * 1024
    }
}
