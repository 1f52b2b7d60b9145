/*
 * Stands in for a Bluetooth receipt printer under Robolectric. A shadow device with a given name
 * and address is built, the Bluetooth permissions are granted, and pair() sets the bonded devices.
 * printed() reads the RFCOMM socket's output sink until the ESC/POS feed-and-cut that closes a
 * ticket. waitUntil idles the main looper between polls, so coroutines posted there can run.
 * sellTwoLattes is a shared helper that rings up two oat-milk lattes on a cashier view model.
 */
package com.talveto.pos.printer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.domain.model.ModifierGroup
import com.talveto.pos.domain.model.ModifierOption
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.SelectedModifier
import com.talveto.pos.presentation.cashier.CashierViewModel
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** A Bluetooth receipt printer under Robolectric: its socket is a byte pipe the test reads. */
class TestPrinter(name: String, address: String = "66:02:BD:00:12:34") {
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    /**
     * The permissions are granted on construction, so the app can list and connect to the printer
     * without a prompt.
     */
    init {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    /** The printer's end of the socket (Robolectric hands every caller the same socket). */
    val input: InputStream get() = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink

    companion object {
        /**
         * Replaces the whole bonded set, so printers paired earlier and left out of this call are
         * no longer paired.
         */
        fun pair(vararg printers: TestPrinter) =
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(printers.map { it.device }.toSet())

        /**
         * Polls every 20 ms for up to 15 seconds, idling the main looper each time. When the
         * deadline passes it fails with the given description.
         */
        fun waitUntil(what: String, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 15_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }

    /** Reads one ticket: everything up to the final feed and cut. */
    fun printed(): String {
        val bytes = ByteArrayOutputStream()
        // The end marker is ESC d 4 (print and feed four lines) followed by GS V 1 (cut).
        val end = String(byteArrayOf(0x1B, 'd'.code.toByte(), 4, 0x1D, 'V'.code.toByte(), 1), Charsets.ISO_8859_1)
        val input = input
        waitUntil("a printed ticket") {
            // Drains whatever has arrived so far, so each poll sees all the bytes written up to
            // that moment.
            while (input.available() > 0) bytes.write(input.read())
            bytes.toString(Charsets.ISO_8859_1.name()).endsWith(end)
        }
        return bytes.toString(Charsets.ISO_8859_1.name())
    }
}

private val oat = ModifierOption("oat", "Oat milk", Money(500))
private val latte = Product(
    "latte", "Latte", "drinks", Money(3500), "☕",
    modifierGroups = listOf(ModifierGroup("milk", "Milk", options = listOf(oat))),
)

/** Sells two oat-milk lattes (R80.00) for R100.00 cash on the till. */
fun sellTwoLattes(till: CashierViewModel, printReceipt: Boolean): Order {
    // Both lattes carry the same oat-milk selection, priced at the option's 500 delta.
    val milk = listOf(SelectedModifier(oat.id, oat.name, oat.priceDelta))
    till.addProduct(latte, milk)
    till.addProduct(latte, milk)
    // Pays 10,000 in cash against 8000, then waits for the view model to publish the new order.
    till.checkout(Money(10_000), null, printReceipt)
    TestPrinter.waitUntil("the sale") { till.ui.value.lastOrder != null }
    return till.ui.value.lastOrder!!
}
