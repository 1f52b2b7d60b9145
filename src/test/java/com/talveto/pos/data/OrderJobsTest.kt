/*
 * Exercises order handling against the data layer built by TestGraph under Robolectric, with use
 * cases made from their generated factories. The default draft is two Cones at Money(2500) each,
 * paid in cash and confirmed, with one kitchen route. Tests cover what a sale stores, daily ticket
 * numbering, validation, status steps, live lists and sync pages, collection tickets, refunds and
 * the sales report.
 */
package com.talveto.pos.data

import com.talveto.pos.TestGraph
import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.data.report.ReportExporter_Factory
import com.talveto.pos.domain.model.CashEntryKind
import com.talveto.pos.domain.model.CollectionTicket
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.KitchenRoute
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.NewOrderItemDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.usecase.AdvanceOrderStatusUseCase_Factory
import com.talveto.pos.domain.usecase.CancelOrderUseCase_Factory
import com.talveto.pos.domain.usecase.CreateOrderUseCase_Factory
import com.talveto.pos.domain.usecase.GenerateSalesReportUseCase_Factory
import com.talveto.pos.domain.usecase.ObserveActiveOrdersUseCase_Factory
import com.talveto.pos.domain.usecase.SetOrderStatusUseCase_Factory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    /**
     * JUnit makes a new instance per test, so each test builds its own graph and clock.
     */
    private val g = TestGraph()
    private val create = CreateOrderUseCase_Factory.newInstance(g.orders)
    private val advance = AdvanceOrderStatusUseCase_Factory.newInstance(g.orders)

    private fun draft(quantity: Int = 2, method: PaymentMethod = PaymentMethod.CASH, tendered: Money? = null) = NewOrderDraft(
        items = listOf(NewOrderItemDraft("p1", "Cone", quantity, Money(2500), kitchenRoute = KitchenRoute("p1", "Ice", 5))),
        paymentMethod = method,
        paymentConfirmed = true,
        cashTendered = tendered,
    )

    /**
     * Unwraps a success or fails the test with the whole result in the message.
     */
    private fun <T> AppResult<T>.ok(): T = (this as? AppResult.Success)?.data ?: throw AssertionError("failed: $this")
    private fun sale(d: NewOrderDraft = draft()): Order = runBlocking { create(d) }.ok()

    @Test
    fun `a cash sale stores its number, payment snapshot, drawer entry and receipt job together`() = runBlocking<Unit> {
        val shift = g.cash.open("shift-1", Money(10000), "Ann").ok()
        // Two Cones at 2500 make 5000; 6000 tendered leaves 1000 change.
        val order = sale(draft(tendered = Money(6000)))
        assertEquals(1, order.orderNumber)
        val payment = order.payment!!
        assertEquals(Money(5000), payment.amount)
        assertEquals(Money(1000), payment.change)
        assertTrue(payment.receiptToken!!.matches(Regex("[0-9a-f]{64}")))
        assertEquals(listOf(KitchenRoute("p1", "Ice", 5)), payment.kitchenRoutes)
        // The sale also lands in the open shift as one SALE entry of 5000 tied to the order.
        val entry = g.db.cashShiftDao().get(shift.id)!!.decode().entries.single()
        assertEquals(listOf(CashEntryKind.SALE, Money(5000), order.id), listOf(entry.kind, entry.amount, entry.orderId))
        // A receipt print job is queued under the order's id.
        assertEquals(listOf(order.id), g.db.printJobDao().pending().map { it.id })
        assertEquals(order, g.orders.getOrder(order.id))
    }

    @Test
    fun `ticket numbers count up through the day, restart the next day, and kitchen tablets add 10000`() {
        assertEquals(1, sale().orderNumber)
        assertEquals(2, sale().orderNumber)
        // Moving the test clock a day ahead changes its UTC day key, so numbering restarts at 1.
        g.clock.now += 24 * 3_600_000L
        assertEquals(1, sale().orderNumber)
        runBlocking { g.settings.update { it.copy(role = DeviceRole.KITCHEN_CLIENT) } }
        // One sale already made on the new day leaves the next count at 2, and the kitchen role
        // adds 10000.
        assertEquals(10_002, sale().orderNumber)
    }

    @Test
    fun `an invalid draft or too little cash is refused before anything is stored`() = runBlocking<Unit> {
        val empty = create(NewOrderDraft(emptyList(), paymentConfirmed = true))
        assertTrue(empty is AppResult.Failure && empty.error is AppError.Validation)
        // 100 tendered against a 5000 total is too little cash.
        val short = create(draft(tendered = Money(100)))
        assertTrue(short is AppResult.Failure)
        // An empty sync page shows neither refused attempt was stored.
        assertEquals(emptyList<Order>(), g.orders.syncPage(""))
    }

    @Test
    fun `an order moves NEW to COLLECTED with a version bump each step, and wrong moves are refused`() = runBlocking<Unit> {
        val order = sale()
        assertEquals(OrderStatus.PREPARING, advance(order.id).ok().status)
        val ready = advance(order.id).ok()
        assertEquals(OrderStatus.READY, ready.status)
        // A new order starts at version 1, and two steps raise it to 3.
        assertEquals(3L, ready.version)
        val back = SetOrderStatusUseCase_Factory.newInstance(g.orders)(order.id, OrderStatus.NEW)
        assertTrue((back as AppResult.Failure).error is AppError.InvalidStateTransition)
        assertEquals(OrderStatus.COLLECTED, advance(order.id).ok().status)
        assertTrue((advance(order.id) as AppResult.Failure).error is AppError.InvalidStateTransition)
        // A collected order can no longer be cancelled, while a fresh NEW one can.
        assertTrue(CancelOrderUseCase_Factory.newInstance(g.orders)(order.id) is AppResult.Failure)
        assertEquals(OrderStatus.CANCELLED, CancelOrderUseCase_Factory.newInstance(g.orders)(sale().id).ok().status)
    }

    @Test
    fun `live lists follow the status and the sync pages hold every order`() = runBlocking<Unit> {
        val first = sale()
        val second = sale()
        g.clock.now += 60_000
        // Three steps take the second order to COLLECTED a minute later, so only the first stays
        // active while the second heads the modified list.
        advance(second.id); advance(second.id); advance(second.id)
        assertEquals(listOf(first.id), ObserveActiveOrdersUseCase_Factory.newInstance(g.orders)().first().map { it.id })
        assertEquals(listOf(second.id), g.orders.observeModifiedOrders().first().take(1).map { it.id })
        assertEquals(setOf(first.id, second.id), g.orders.syncPage("").map { it.id }.toSet())
    }

    @Test
    fun `a collection ticket hands out a ready order once`() = runBlocking<Unit> {
        val order = sale()
        val id = CollectionTicket.decode(CollectionTicket.encode(order))!!
        // A NEW order cannot be collected; two steps make it READY, and after collecting, a second
        // scan is refused.
        assertEquals("This order is not ready yet.", (g.orders.collectTicket(id) as AppResult.Failure).error.message)
        advance(id); advance(id)
        assertEquals(OrderStatus.COLLECTED, g.orders.collectTicket(id).ok().status)
        assertTrue((g.orders.collectTicket(id) as AppResult.Failure).error.message.startsWith("Already collected"))
    }

    @Test
    fun `a cash refund is recorded in the drawer and limited to what remains, on the paying tablet only`() = runBlocking<Unit> {
        g.cash.open("shift-1", Money(0), "Ann").ok()
        val order = sale()
        val refunded = g.orders.recordRefund(order.id, "r1", 1500, "Melted", null).ok()
        // 5000 paid minus 1500 refunded leaves 3500 refundable, and the drawer opened at 0 expects
        // the same.
        assertEquals(Money(3500), refunded.refundable)
        val drawer = g.cash.shifts.first().single().decode()
        assertEquals(listOf(CashEntryKind.SALE, CashEntryKind.REFUND), drawer.entries.map { it.kind })
        assertEquals(Money(3500), drawer.expected)
        // 3600 exceeds the 3500 left, and a blank reason is refused too.
        assertTrue(g.orders.recordRefund(order.id, "r2", 3600, "Too much", null) is AppResult.Failure)
        assertTrue(g.orders.recordRefund(order.id, "r3", 100, " ", null) is AppResult.Failure)
        // With a different device id the refund is refused, since only the paying device may
        // record it.
        g.settings.update { it.copy(deviceId = "another-tablet") }
        val other = g.orders.recordRefund(order.id, "r4", 100, "Elsewhere", null)
        assertEquals("Record this refund on the device that took the payment.", (other as AppResult.Failure).error.message)
    }

    @Test
    fun `the sales report adds up sales, refunds, tips and payments for its range`() = runBlocking<Unit> {
        val order = sale(draft().copy(tip = Money(300)))
        sale(draft(quantity = 1, method = PaymentMethod.CARD))
        g.orders.recordRefund(order.id, "r1", 1000, "Melted", null).ok()
        // The range spans one second either side of the sales' timestamp.
        val report = GenerateSalesReportUseCase_Factory.newInstance(g.orders)(g.clock.now - 1000, g.clock.now + 1000)
        assertEquals(2, report.orderCount)
        // Gross is 5000 plus 2500, items are 2 plus 1, and the 1000 refund and 300 tip are counted
        // separately.
        assertEquals(Money(7500), report.grossSales)
        assertEquals(Money(1000), report.refundTotal)
        assertEquals(Money(300), report.tips)
        assertEquals(3, report.itemsSoldCount)
        assertEquals(setOf(PaymentMethod.CASH, PaymentMethod.CARD), report.payments.map { it.method }.toSet())
        val csv = ReportExporter_Factory.newInstance(g.context, g.dispatchers).exportCsv(report, "Molly's", "R").ok()
        // The export returns a file name of the form sales-*.csv.
        assertTrue(csv.startsWith("sales-") && csv.endsWith(".csv"))
        g.clock.now += 48 * 3_600_000L
        // Forty-eight hours later, a one-second range ending now holds no orders.
        assertEquals(0, GenerateSalesReportUseCase_Factory.newInstance(g.orders)(g.clock.now - 1000, g.clock.now).orderCount)
    }
}
