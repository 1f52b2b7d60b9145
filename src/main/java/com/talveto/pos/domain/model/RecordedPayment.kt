package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

/** One payment recorded against a ticket. */
@Serializable
data class RecordedPayment(
    val id: String,
    val amount: Money,
    val method: PaymentMethod,
    val recordedAt: Long,
    val deviceId: String,
    /** Cash handed over; change = cashTendered - amount. */
    val cashTendered: Money? = null,
    /** Card auth ref or transaction id, if any. */
    val reference: String? = null,
    /** Sum of the estimated cost of goods for the tendered lines. */
    val estimatedCost: Money? = null,
    /** The ingredient usage derived from the tendered lines at pay time. */
    val stockUsage: List<StockUsage>? = null,
    /** True if stockUsage and estimatedCost are complete; false means they may be partial. */
    val stockComplete: Boolean = false,
    /** Id of the sale event this payment links back to, if any. */
    val eventId: String? = null,
    /** Where the ticket's lines route to kitchen printers. Empty = everything front-of-house. */
    val kitchenRoutes: List<KitchenRoute> = emptyList(),
    /** The customer-receipt access token minted at pay time. */
    val receiptToken: String? = null,
    /** Optional tip added on this payment — Money.ZERO when none. Change is still
     *  computed against cashTendered and amount only. */
    val tip: Money = Money.ZERO,
) {
    /**
     * Derived on every read and has no backing field, so it is never serialized and always follows
     * the stored amounts. Without cashTendered it is Money.ZERO, not null. For example, tendering
     * 20.00 on a 13.50 amount gives 6.50, whatever the tip.
     */
    val change: Money get() = cashTendered?.let { it - amount } ?: Money.ZERO
}
