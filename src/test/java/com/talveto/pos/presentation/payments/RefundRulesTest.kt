/*
 * Drives the payments view model against a test graph's order repository. A card order of two
 * cones at 2500 each (5000 in all) is created through the create-order use case. Three refunds are
 * then tried in turn, and the screen's message is read after each. The final check reads the order
 * back to show that refused refunds leave the refundable amount untouched.
 */
package com.talveto.pos.presentation.payments

import com.talveto.pos.TestGraph
import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.NewOrderItemDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.usecase.CreateOrderUseCase_Factory
import com.talveto.pos.printer.TestPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the payments screen is told when the order repository refuses a refund. */
@RunWith(RobolectricTestRunner::class)
class RefundRulesTest {
    private val g = TestGraph()
    private val vm = PaymentsViewModel_Factory.newInstance(g.orders, g.settings)

    /**
     * Starts the refund, then idles the main looper until the view model is no longer busy. It
     * returns the message left on the screen state, which is null if none was set.
     */
    private fun refund(order: Order, request: String, amount: Long, reason: String): String? {
        vm.refund(order.id, request, Money(amount), reason, "") {}
        TestPrinter.waitUntil("the refund") { !vm.ui.value.busy }
        return vm.ui.value.message
    }

    @Test
    fun aRefundOverWhatRemainsOrWithoutAReasonIsRefusedWithTheRepositorysMessage() {
        val draft = NewOrderDraft(listOf(NewOrderItemDraft("cone", "Cone", 2, Money(2500))), PaymentMethod.CARD, paymentConfirmed = true)
        val order = (runBlocking { CreateOrderUseCase_Factory.newInstance(g.orders)(draft) } as AppResult.Success).data
        // 3000 of the 5000 paid is accepted, leaving 2000 refundable.
        assertEquals("Refund recorded. Preparation status is unchanged.", refund(order, "r1", 3000, "Dropped"))
        // 2001 is one more than the 2000 that remains, so the repository refuses it.
        assertEquals("Refund must be above zero and no more than the remaining payment.", refund(order, "r2", 2001, "Dropped again"))
        // A reason of only spaces counts as blank and is refused.
        assertEquals("Enter a refund reason (up to 300 characters).", refund(order, "r3", 100, "  "))
        // Still 5000 − 3000 = 2000, so neither refused attempt changed the order.
        assertEquals(Money(2000), runBlocking { g.orders.getOrder(order.id) }!!.refundable)
    }
}
