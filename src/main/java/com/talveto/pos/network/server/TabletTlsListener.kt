/*
 * Accepts TLS 1.3 connections on a port and relays each one's bytes both ways to a plain TCP
 * socket on the loopback address. start runs an accept loop on the shared pool, and each admitted
 * client holds a semaphore permit for as long as its relay task runs. After the handshake, the
 * relay opens the backend and hands the backend-to-client direction to a separate pipe task. Every
 * open socket is kept in a shared set so that close can shut them all down.
 */
package com.talveto.pos.network.server

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

class TabletTlsListener(context: SSLContext, port: Int) : AutoCloseable {
    private val listener = (context.serverSocketFactory.createServerSocket() as SSLServerSocket).apply {
        enabledProtocols = arrayOf("TLSv1.3")
        reuseAddress = true
        // Binding happens in the constructor, so a busy port fails there; at most 8 pending
        // connections are queued.
        bind(InetSocketAddress(port), 8)
    }
    // One accept thread plus two relay threads for each of the 8 permitted clients.
    private val executor = Executors.newFixedThreadPool(17) { runnable ->
        Thread(runnable, "tablet-tls").apply { isDaemon = true }
    }
    /**
     * Caps concurrent relays at 8; with the accept loop, 1 + 2×8 = 17 threads covers every relay
     * and its pipe.
     */
    private val permits = Semaphore(8)
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile
    private var closed = false

    @Volatile
    internal var lastFailure: Exception? = null
        private set

    fun start(loopbackPort: Int) {
        executor.execute {
            while (!closed) {
                val client = try {
                    listener.accept() as SSLSocket
                } catch (_: Exception) {
                    break
                }
                // Over the limit, the new client is closed at once rather than queued.
                if (!permits.tryAcquire()) {
                    client.close()
                    continue
                }
                sockets += client
                try {
                    executor.execute { relay(client, loopbackPort) }
                } catch (_: RejectedExecutionException) {
                    // Undoes the bookkeeping above when the pool has been shut down.
                    client.close(); sockets -= client
                    permits.release()
                }
            }
        }
    }

    private fun relay(client: SSLSocket, loopbackPort: Int) {
        var upstream: Socket? = null
        try {
            // The short timeout bounds the handshake, and the longer one then bounds idle reads
            // while relaying.
            client.soTimeout = 8_000
            client.startHandshake()
            client.soTimeout = 30_000
            val backend = Socket().apply {
                connect(InetSocketAddress("127.0.0.1", loopbackPort), 3_000)
                soTimeout = 30_000
            }
            upstream = backend
            sockets += backend
            executor.execute { pipe(backend, client) }
            // Copies client-to-backend on this thread; closing both sockets in finally also ends
            // the pipe task.
            client.getInputStream().copyTo(backend.getOutputStream())
        } catch (e: Exception) {
            lastFailure = e
        } finally {
            client.closeQuietly(); sockets -= client
            upstream?.let { it.closeQuietly(); sockets -= it }
            // Runs exactly once for each acquired permit, on success or failure.
            permits.release()
        }
    }

    private fun pipe(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
        } catch (_: Exception) {
            // Either side closing ends the copy; both sockets are closed below.
        } finally {
            to.closeQuietly(); from.closeQuietly()
        }
    }
    private fun Socket.closeQuietly() { runCatching { close() } }

    override fun close() {
        // Closing the listener makes the blocked accept throw, which ends the loop; shutdownNow
        // then interrupts the remaining tasks.
        closed = true
        runCatching { listener.close() }
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        executor.shutdownNow()
    }
}
