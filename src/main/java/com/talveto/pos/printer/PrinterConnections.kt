/*
 * Turns saved PosSettings into a ready ESC/POS DeviceConnection by switching on the transport
 * type. The listing helpers supply the choices shown in settings. requestUsbAccess must have been
 * granted before resolve can open USB, because resolve throws instead of asking for permission.
 * The pure companion checks pick a paired Bluetooth address and limit TCP to private IPv4 hosts.
 * Each failure throws with a message meant for the user.
 */
package com.talveto.pos.printer

import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.dantsu.escposprinter.connection.DeviceConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.tcp.TcpConnection
import com.dantsu.escposprinter.connection.usb.UsbConnection
import com.talveto.pos.domain.model.PosSettings
import com.talveto.pos.domain.model.PrinterTransport
import java.util.Locale

/** Opens a connection to the receipt printer configured in the settings, over Bluetooth, TCP or USB. */
class PrinterConnections(private val context: Context) {
    /**
     * Returns an empty list when the Bluetooth service or adapter is missing.
     */
    fun bluetoothDevices(): List<BluetoothDevice> = context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.toList().orEmpty()
    private fun usbManager(): UsbManager? = context.getSystemService(UsbManager::class.java)
    /**
     * A device is kept if any one of its interfaces is of the USB printer class, even when it also
     * exposes other classes.
     */
    private fun usbDevices(): List<UsbDevice> = usbManager()?.deviceList?.values?.toList().orEmpty().filter { device ->
        (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
    }

    fun usbPrinters(): List<UsbReceiptPrinter> = usbDevices().map {
        // When productName is null, the label falls back to the vendor and product IDs. deviceName
        // is kept so that identical units can be told apart later.
        UsbReceiptPrinter(it.productName ?: "USB receipt printer ${it.vendorId}:${it.productId}", it.deviceName, it.vendorId, it.productId)
    }

    fun requestUsbAccess(selected: UsbReceiptPrinter) {
        val manager = usbManager() ?: throw IllegalArgumentException("USB host is not available on this device.")
        // All three fields must match a device connected now. If a unit reappears under another
        // device name, this throws until the list is refreshed.
        val device = usbDevices().firstOrNull {
            it.deviceName == selected.deviceName && it.vendorId == selected.vendor && it.productId == selected.product
        } ?: throw IllegalStateException("USB printer disconnected. Reconnect it and refresh the list.")
        // The request only asks for permission; it does not wait for an answer. The answer arrives
        // later through the broadcast. The request code is deviceId, so each device gets its own
        // PendingIntent, and setPackage limits delivery to this app.
        if (!manager.hasPermission(device)) {
            manager.requestPermission(
                device,
                PendingIntent.getBroadcast(
                    context,
                    device.deviceId,
                    Intent("${context.packageName}.PRINTER_USB_PERMISSION").setPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
    }

    fun resolve(settings: PosSettings): DeviceConnection = when (settings.printerTransport) {
        PrinterTransport.BLUETOOTH -> {
            val devices = bluetoothDevices()
            // Devices with no name are labelled with their address, so the likely-printer check
            // still has a string to test.
            val address = selectBluetoothAddress(settings.printerMacAddress, devices.map { PairedPrinter(it.name ?: it.address, it.address) })
            // first cannot fail here, because address was taken from this same list.
            BluetoothConnection(devices.first { it.address.equals(address, true) })
        }
        PrinterTransport.NETWORK -> {
            // Validation runs before any connection object is built.
            validateNetwork(settings.printerHost, settings.printerPort)
            TcpConnection(settings.printerHost, settings.printerPort, 8_000)
        }
        PrinterTransport.USB -> {
            val manager = usbManager() ?: throw IllegalArgumentException("USB host is not available on this device.")
            val matches = usbDevices().filter {
                it.vendorId == settings.printerUsbVendor && it.productId == settings.printerUsbProduct
            }
            // With one vendor/product match, that device is used even if its saved device name
            // changed. With two identical printers and no name match, both fallbacks give null and
            // this throws.
            val device = matches.firstOrNull { it.deviceName == settings.printerUsbDevice } ?: matches.singleOrNull()
                ?: throw IllegalStateException("Select the connected USB printer in Settings. Multiple identical printers need explicit selection.")
            // resolve never requests permission itself.
            if (!manager.hasPermission(device))
                throw IllegalStateException("USB access is not enabled. Select the printer, allow Android access, then test again.")
            UsbConnection(manager, device)
        }
    }

    companion object {
        /**
         * Lowercasing with Locale.ROOT keeps the match the same on every device locale. Short keys
         * like "pos" match anywhere in a name.
         */
        fun likelyPrinter(name: String): Boolean = name.lowercase(Locale.ROOT).let { value ->
            listOf("zj", "pt-", "pt2", "goojprt", "andowl", "print", "pos", "thermal", "rpp", "mtp", "mpt").any { value.contains(it) }
        }

        fun selectBluetoothAddress(selected: String, devices: List<PairedPrinter>): String {
            // An explicit choice is never swapped for a different paired device.
            if (selected.isNotBlank()) return devices.firstOrNull { it.macAddress.equals(selected, true) }?.macAddress
                ?: throw IllegalStateException("Your selected printer is not paired. Reconnect or select it in Settings; no other printer was used.")
            // Without a saved choice, a printer is picked only when exactly one name looks like a
            // printer. For example, "PT-210" plus "Headset" gives PT-210, while two printer-like
            // names throw.
            return devices.filter { likelyPrinter(it.name) }.singleOrNull()?.macAddress
                ?: throw IllegalStateException("Select a Bluetooth receipt printer in Settings, then test it.")
        }

        fun validateNetwork(host: String, port: Int) {
            if (port !in 1..65_535) throw IllegalArgumentException("Printer port must be between 1 and 65535.")
            val octets = host.split('.')
            if (octets.size != 4 || octets.any { !it.matches(Regex("[0-9]{1,3}")) || it.toInt() !in 0..255 })
                throw IllegalArgumentException("Enter the printer's local IPv4 address, for example 192.168.1.50.")
            val (first, second) = octets.map(String::toInt)
            val private = first == 10 || (first == 192 && second == 168) || (first == 172 && second in 16..31) || (first == 169 && second == 254)
            if (!private) throw IllegalArgumentException("Use a printer on your private local network. Public internet printer addresses are not supported.")
            // Only the last octet is checked, so 0 or 255 there is refused whatever the subnet.
            if (octets[3].toInt() !in 1..254) throw IllegalArgumentException("Use the printer's own address, not a network or broadcast address.")
        }
    }
}
