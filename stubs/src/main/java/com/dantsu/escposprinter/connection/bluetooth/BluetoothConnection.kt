// Stand-in for the DantSu ESC/POS library (JitPack only, not served here): own code written from the app's calls.
package com.dantsu.escposprinter.connection.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dantsu.escposprinter.connection.DeviceConnection
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import java.io.IOException
import java.util.UUID

/** Bluetooth Classic serial (SPP) link to a bonded printer. */
class BluetoothConnection(private val device: BluetoothDevice) : DeviceConnection() {
    private var socket: BluetoothSocket? = null

    @SuppressLint("MissingPermission")
    override fun connect(): DeviceConnection {
        if (isConnected) return this
        val s = device.createRfcommSocketToServiceRecord(SPP)
        try {
            s.connect()
            outputStream = s.outputStream
            socket = s
        } catch (e: IOException) {
            s.close()
            throw EscPosConnectionException("Unable to connect to the Bluetooth printer.", e)
        }
        return this
    }

    override fun disconnect() {
        try { super.disconnect() } finally { socket?.close(); socket = null }
    }

    private companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
