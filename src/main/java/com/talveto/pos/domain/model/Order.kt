package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

/**
 * An order. Immutable value object; changes are made through [copy].
 */
@Serializable
data class Order(
    val id: String,
    val orderNumber: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val status: OrderStatus,
    val paymentMethod: PaymentMethod,
    val items: List<OrderItem> = emptyList(),
    /** Single order-level discount, subtracted from the subtotal. */
    val discount: Money = Money.ZERO,
    val note: String? = null,
    /** Revision counter, starting at 1. */
    val version: Long = 1L,
    val payment: RecordedPayment? = null,
    val refunds: List<RecordedRefund> = emptyList(),
) {
    /** Sum of all line totals before the order-level discount. */
    val subtotal: Money get() = items.fold(Money.ZERO) { acc, item -> acc + item.lineTotal }

    /** Charged total when there is no recorded tip; after payment it includes the tip portion. */
    val total: Money get() = Money(Math.addExact(merchandiseTotal.value, payment?.tip?.value ?: 0L))

    /** Subtotal minus the discount, never below zero. */
    val merchandiseTotal: Money get() = (subtotal - discount).coerceAtLeastZero()

    /**
     * Counts units rather than lines, so lines with quantities 2 and 3 give 5; an order with no
     * items gives 0.
     */
    val itemCount: Int get() = items.sumOf { it.quantity }

    /**
     * Sum of all recorded refund amounts, zero when there are none; [refundable] subtracts this
     * from the paid amount.
     */
    val refunded: Money get() = refunds.fold(Money.ZERO) { acc, refund -> acc + refund.amount }

    /** Paid amount not yet refunded; zero when no payment is recorded. */
    val refundable: Money get() = payment?.let { it.amount - refunded } ?: Money.ZERO
}
