// Stand-in for the DantSu ESC/POS library (JitPack only, not served here): own code written from the app's calls.
package com.dantsu.escposprinter.connection

import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** A link to a printer: bytes are collected by [write] and go out together on [send]. */
abstract class DeviceConnection {
    protected var outputStream: OutputStream? = null
    private val buffer = ByteArrayOutputStream()

    val isConnected: Boolean get() = outputStream != null

    /** Opens the link; calling it again while connected does nothing. */
    abstract fun connect(): DeviceConnection

    fun write(bytes: ByteArray) = buffer.write(bytes)

    fun send() {
        val out = outputStream ?: throw EscPosConnectionException("Printer is not connected.")
        out.write(buffer.toByteArray())
        out.flush()
        buffer.reset()
    }

    open fun disconnect() {
        buffer.reset()
        outputStream?.close()
        outputStream = null
    }
}
