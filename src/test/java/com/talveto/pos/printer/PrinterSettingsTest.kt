package com.talveto.pos.printer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.presentation.cashier.CashierViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings -> Printer: choosing a paired printer, the test receipt, and the receipt queue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PrinterSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    private fun toPrinterSettings() {
        app.toTill()
        app.fromTill("Devices / settings")
        app.click("Printer")
    }

    @Test
    fun aChosenPairedPrinterPrintsTheTestReceipt() {
        // Two likely printers: nothing is printed on a guess, so the choice must have been saved.
        val chosen = TestPrinter("MTP-II Printer")
        TestPrinter.pair(TestPrinter("PT-210 Thermal", "66:02:BD:00:00:01"), chosen)
        toPrinterSettings()
        app.click("Refresh paired printers")
        app.click("MTP-II Printer")
        app.waitFor("Printer saved: MTP-II Printer", part = true)
        app.click("Print test receipt")

        val receipt = chosen.printed()
        assertTrue(receipt, receipt.contains("Vanilla Rolls (Test)") && receipt.contains("Order #8888"))
        // The sample order has no ticket-shaped id, so no collection code is printed.
        assertTrue(receipt, !receipt.contains("POS-COLLECT"))
    }

    @Test
    fun aFailedReceiptWaitsUntilRetryAllSendsItAsReprint() {
        val printer = TestPrinter("PT-210 Thermal")
        val order = sellTwoLattes(ViewModelProvider(rule.activity)[CashierViewModel::class.java], printReceipt = true)
        // No printer is paired: the receipt stays in the queue with the reason.
        toPrinterSettings()
        app.waitFor("1 receipts waiting")
        // History shows the queue as it is when tapped; the worker takes the job within a second or so.
        val uncertain = "#${order.orderNumber}: uncertain — Select a Bluetooth receipt printer"
        repeat(40) { if (!app.shown(uncertain, part = true)) { app.click("History"); Thread.sleep(500) } }
        app.waitFor(uncertain, part = true)

        // It is not sent again by itself once a printer is there; Retry all sends it, marked.
        TestPrinter.pair(printer)
        Thread.sleep(1_500)
        assertEquals(0, printer.input.available())
        app.click("Retry all")
        app.click("Send")
        val receipt = printer.printed()
        assertTrue(receipt, receipt.contains("REPRINT") && receipt.contains("Order #${order.orderNumber}"))
        app.waitFor("0 receipts waiting")
    }
}
