// Stand-in for the DantSu ESC/POS library (JitPack only, not served here): own code written from the app's calls.
package com.dantsu.escposprinter.connection.tcp

import com.dantsu.escposprinter.connection.DeviceConnection
import java.net.InetSocketAddress
import java.net.Socket

/** Raw TCP printing (port 9100 style); [timeout] is the connect timeout in milliseconds. */
class TcpConnection(private val address: String, private val port: Int, private val timeout: Int) : DeviceConnection() {
    private var socket: Socket? = null

    override fun connect(): DeviceConnection {
        if (isConnected) return this
        val s = Socket()
        try {
            s.connect(InetSocketAddress(address, port), timeout)
            outputStream = s.getOutputStream()
            socket = s
        } catch (e: Exception) {
            s.close()
            throw e
        }
        return this
    }

    override fun disconnect() {
        try { super.disconnect() } finally { socket?.close(); socket = null }
    }
}
