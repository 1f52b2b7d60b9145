/*
 * Exercises printing end to end under Robolectric. Each test builds MainActivity, takes the
 * cashier or reports view model from the activity's store, and sells two oat lattes through
 * sellTwoLattes. A TestPrinter pairing makes the Bluetooth socket a byte pipe that printed()
 * drains up to the final feed and cut. The network test checks that
 * PrinterConnections.validateNetwork refuses loopback and accepts a private LAN address. It then
 * prints a formatted receipt with the ESC/POS library to a local ServerSocket.
 */
package com.talveto.pos.printer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.tcp.TcpConnection
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.cashier.CashierViewModel
import com.talveto.pos.presentation.reports.ReportsViewModel
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Receipts from the till and the sales report reach a paired Bluetooth printer (its socket is
 * Robolectric's byte pipe); the network printer is a listener on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class PrinterManagerTest {
    private lateinit var activity: MainActivity
    private val printer = TestPrinter("PT-210 Thermal")

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Uses the activity's store, so the test shares the view model instance the activity uses.
     */
    private inline fun <reified T : ViewModel> vm(): T = ViewModelProvider(activity)[T::class.java]

    @Test
    fun saleFromTheTillPrintsItsReceipt() {
        TestPrinter.pair(printer)
        val till = vm<CashierViewModel>()
        val order = sellTwoLattes(till, printReceipt = true)

        val receipt = printer.printed()
        assertTrue(receipt, receipt.contains("Order #${order.orderNumber}"))
        // Two lattes at 35.00 plus 5.00 oat milk each come to 80.00.
        assertTrue(receipt, receipt.contains("2 x Latte") && receipt.contains("R80.00"))
        assertTrue(receipt, receipt.contains("+ Oat milk (+R5.00)"))
        // 100.00 tendered against 80.00 gives 20.00 change.
        assertTrue(receipt, receipt.contains("R100.00") && receipt.contains("R20.00"))
        assertTrue(receipt, receipt.contains("Listen for your number"))
        assertTrue(receipt, receipt.contains("POS-COLLECT:1:${order.id}"))
        assertFalse(receipt, receipt.contains("REPRINT"))
        // Waits for the printer queue to drain, so no job is still running when the test ends.
        TestPrinter.waitUntil("the queue to empty") { till.ui.value.printerState.pendingJobs == 0 }
    }

    @Test
    fun reprintFromTheTillIsMarked() {
        TestPrinter.pair(printer)
        val till = vm<CashierViewModel>()
        val order = sellTwoLattes(till, printReceipt = false)
        // Printing was turned off at checkout, so the only ticket in the pipe is the reprint.
        till.reprint(order)

        val receipt = printer.printed()
        assertTrue(receipt, receipt.contains("REPRINT") && receipt.contains("2 x Latte"))
    }

    @Test
    fun salesReportPrints() {
        TestPrinter.pair(printer)
        sellTwoLattes(vm<CashierViewModel>(), printReceipt = false)
        val reports = vm<ReportsViewModel>()
        // The report must be generated and loaded, with one order, before printReport has figures
        // to print.
        reports.generate()
        TestPrinter.waitUntil("the report") { reports.ui.value.report?.orderCount == 1 }
        reports.printReport()

        val report = printer.printed()
        assertTrue(report, report.contains("SALES REPORT"))
        // The summary has the total but no item rows, so "Latte" must be absent.
        assertTrue(report, report.contains("R80.00") && !report.contains("Latte"))
        TestPrinter.waitUntil("the message") { reports.ui.value.message == "Report sent to printer." }
    }

    @Test
    fun networkPrinterReceivesTheReceipt() {
        // Port 0 picks a free port, and the backlog of one is enough for the single connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
            // The app only accepts private LAN printers, so loopback is driven beneath that check.
            assertThrows(IllegalArgumentException::class.java) { PrinterConnections.validateNetwork("127.0.0.1", listener.localPort) }
            PrinterConnections.validateNetwork("192.168.1.50", 9100)
            var received = ByteArray(0)
            // readBytes returns only at end of stream, which comes when the connection is
            // disconnected below. The join waits at most 5 seconds.
            val reader = thread { listener.accept().use { received = it.getInputStream().readBytes() } }
            val order = sellTwoLattes(vm<CashierViewModel>(), printReceipt = false)
            // The width argument of 48 matches the 48 characters per line passed to the printer.
            val text = ReceiptFormatter().format(order, "Scoop Stall", "R", "Collect at the hatch", false, 48, null)
            val connection = TcpConnection("127.0.0.1", listener.localPort, 8_000)
            // The arguments are 203 dpi, a 72 mm printing width and 48 characters per line.
            EscPosPrinter(connection, 203, 72f, 48).printFormattedTextAndCut(text)
            connection.disconnect()
            reader.join(5_000)

            // ISO-8859-1 maps each byte to one char, so the ESC/POS control bytes cannot break the
            // decoding.
            val receipt = String(received, Charsets.ISO_8859_1)
            assertTrue(receipt, receipt.contains("Scoop Stall") && receipt.contains("Collect at the hatch"))
            assertTrue(receipt, receipt.contains("2 x Latte") && receipt.contains("POS-COLLECT:1:${order.id}"))
        }
    }
}
