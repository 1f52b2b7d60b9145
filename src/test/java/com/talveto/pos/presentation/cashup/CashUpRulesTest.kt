/*
 * Drives CashUpViewModel directly on a TestGraph, with no UI, to check the message it sets when a
 * close is refused or accepted. submit passes in the shift that is active at that moment, waits
 * until the view model is no longer busy and then reads its message.
 */
package com.talveto.pos.presentation.cashup

import com.talveto.pos.TestGraph
import com.talveto.pos.data.report.ReportExporter_Factory
import com.talveto.pos.domain.model.Money
import com.talveto.pos.printer.TestPrinter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the cash-up screen is told when a close is refused or accepted. */
@RunWith(RobolectricTestRunner::class)
class CashUpRulesTest {
    private val g = TestGraph()
    private val vm = CashUpViewModel_Factory.newInstance(g.cash, g.settings, ReportExporter_Factory.newInstance(g.context, g.dispatchers))

    private fun submit(mode: String, amount: Long, reason: String = ""): String? {
        vm.submit(mode, mode + reason, Money(amount), "Ann", reason, vm.ui.value.active, vm.ui.value.active?.entries?.size ?: 0) {}
        TestPrinter.waitUntil(mode) { !vm.ui.value.busy }
        return vm.ui.value.message
    }

    @Test
    fun aCountThatDiffersFromTheExpectedCashNeedsAReason() {
        assertEquals("Shift opened.", submit("open", 10_000))
        // The close calls pass vm.ui.value.active, so the opened shift must be present before the
        // first close is sent.
        TestPrinter.waitUntil("the open shift") { vm.ui.value.active != null }
        assertEquals("Explain the cash difference.", submit("close", 9_500))
        assertEquals("Shift closed. Its cash-up is now fixed.", submit("close", 9_500, "Gave too much change"))
        // Counted 9,500 against the 10,000 float leaves −500, the difference stored on the closed
        // shift.
        assertEquals(Money(-500), runBlocking { g.cash.shifts.first() }.single().decode().difference)
    }
}
