/*
 * Checks a TLS identity helper with a real handshake over loopback. `handshake` opens a server
 * socket from `TabletTls`'s server context and accepts one connection on a background thread. It
 * then connects a TLS 1.3 client whose only trust manager is built from a pin. The tests require a
 * well-formed pin, a pin that a second `TabletTls` instance reproduces, a successful handshake
 * with that pin and a failed handshake with any other pin.
 */
package com.talveto.pos.security

import java.net.InetAddress
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sales tablet's TLS identity, its pin, and a kitchen trusting only the pinned sales tablet. */
@RunWith(RobolectricTestRunner::class)
class TabletTlsTest {
    private val tls = TabletTls()

    /** A TLS 1.3 handshake over loopback against [tls]'s server context, the client trusting only [pin]; returns the protocol. */
    private fun handshake(pin: String): String {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single client this
        // method opens.
        val server = tls.serverContext().serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress()) as SSLServerSocket
        server.use {
            // Bounds `accept()` to 10 seconds, so the background thread ends even if the client
            // never connects.
            server.soTimeout = 10_000
            // The server handshake needs its own thread because both ends block in
            // `startHandshake`. `runCatching` swallows the server-side failure when the client
            // refuses, so only the client's exception reaches the test.
            val accept = thread { runCatching { (server.accept() as SSLSocket).use { it.startHandshake(); it.outputStream.write(1) } } }
            // No key managers are given, so the client presents no certificate, and the pin trust
            // manager alone decides whether the server is accepted.
            val client = SSLContext.getInstance("TLS").apply { init(null, arrayOf(TabletTls.trustManager(pin)), null) }
            // The `finally` joins the accept thread for at most 10 seconds, also when the client
            // handshake throws, so the thread does not outlive the test.
            try {
                (client.socketFactory.createSocket(InetAddress.getLoopbackAddress(), server.localPort) as SSLSocket).use {
                    it.soTimeout = 10_000
                    // Allowing only TLSv1.3 makes the negotiated protocol predictable for the
                    // assertion in the first test.
                    it.enabledProtocols = arrayOf("TLSv1.3")
                    it.startHandshake()
                    return it.session.protocol
                }
            } finally { accept.join(10_000) }
        }
    }

    @Test
    fun `a kitchen trusts the sales tablet whose certificate matches the pin from the QR`() {
        val pin = runBlocking { tls.certificatePin() }
        assertTrue(TabletTls.validPin(pin))
        // A fresh `TabletTls` must give the same pin, so the identity has to stay the same across
        // instances rather than being made anew each time.
        assertEquals(pin, runBlocking { TabletTls().certificatePin() })
        assertEquals("TLSv1.3", handshake(pin))
    }

    @Test(expected = SSLHandshakeException::class)
    fun `a kitchen refuses a server whose certificate does not match the pin`() {
        // The value is 64 lowercase hex characters, so it passes `validPin`, and the handshake
        // fails because the pin does not match the certificate, not because of its format.
        handshake("ab".repeat(32))
    }

    @Test
    fun `a pin is 64 lowercase hex characters`() {
        assertFalse(TabletTls.validPin(""))
        // 63 characters, one short of the required length.
        assertFalse(TabletTls.validPin("a".repeat(63)))
        // Uppercase hex is refused, so pins must be compared in lowercase.
        assertFalse(TabletTls.validPin("A".repeat(64)))
        assertFalse(TabletTls.validPin("g".repeat(64)))
        // "0a" repeated 32 times gives 64 lowercase hex characters.
        assertTrue(TabletTls.validPin("0a".repeat(32)))
    }
}
