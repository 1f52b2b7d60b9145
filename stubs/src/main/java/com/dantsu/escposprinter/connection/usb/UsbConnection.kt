// Stand-in for the DantSu ESC/POS library (JitPack only, not served here): own code written from the app's calls.
package com.dantsu.escposprinter.connection.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.dantsu.escposprinter.connection.DeviceConnection
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import java.io.OutputStream

/** USB printer-class link: bytes go out through bulk transfers on the printer interface's OUT endpoint. */
class UsbConnection(private val usbManager: UsbManager, private val device: UsbDevice) : DeviceConnection() {
    private var link: UsbDeviceConnection? = null
    private var claimed: UsbInterface? = null

    override fun connect(): DeviceConnection {
        if (isConnected) return this
        val iface = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
            ?: throw EscPosConnectionException("The USB device has no printer interface.")
        val endpoint = (0 until iface.endpointCount).map(iface::getEndpoint).firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
        } ?: throw EscPosConnectionException("The USB printer has no output endpoint.")
        val opened = usbManager.openDevice(device) ?: throw EscPosConnectionException("Unable to open the USB printer.")
        if (!opened.claimInterface(iface, true)) {
            opened.close()
            throw EscPosConnectionException("The USB printer is in use by another app.")
        }
        link = opened
        claimed = iface
        outputStream = BulkStream(opened, endpoint)
        return this
    }

    override fun disconnect() {
        try { super.disconnect() } finally {
            claimed?.let { link?.releaseInterface(it) }
            link?.close()
            link = null
            claimed = null
        }
    }

    private class BulkStream(private val link: UsbDeviceConnection, private val endpoint: UsbEndpoint) : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            while (at < off + len) {
                val count = minOf(CHUNK, off + len - at)
                val sent = link.bulkTransfer(endpoint, b.copyOfRange(at, at + count), count, TIMEOUT_MS)
                if (sent <= 0) throw EscPosConnectionException("USB printer stopped accepting data.")
                at += sent
            }
        }

        private companion object {
            const val CHUNK = 16_384
            const val TIMEOUT_MS = 5_000
        }
    }
}
