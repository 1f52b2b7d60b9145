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

/**
 * Throws IllegalArgumentException at the first broken rule and returns normally only when the
 * payment and refunds agree with the order.
 */
fun Order.validatePayments() {
    val recorded = payment
    if (recorded == null) {
        // Without a recorded payment there is nothing to check refunds against, so none are
        // allowed.
        require(refunds.isEmpty()) { "Legacy orders cannot have unverified refunds added." }
        return
    }
    require((recorded.stockUsage?.size ?: 0) <= 5_000) { "Stock snapshot too large." }
    recorded.stockUsage.orEmpty().forEach {
        require(
            it.name.isNotBlank() &&
                it.name.length <= 80 &&
                it.unit in listOf("g", "ml", "each") &&
                it.quantity in 1..1_000_000_000_000L
        ) { "Invalid stock snapshot." }
    }
    require(recorded.eventId == null || recorded.eventId.length <= 100) { "Invalid event." }
    require(recorded.receiptToken == null || recorded.receiptToken.matches(Regex("[a-f0-9]{64}"))) {
        "Invalid receipt token."
    }
    recorded.kitchenRoutes.forEach {
        require(
            it.station.isNotBlank() &&
                it.station.length <= 80 &&
                it.targetMinutes in 1..240
        ) { "Invalid kitchen routing." }
    }
    require(recorded.estimatedCost == null || recorded.estimatedCost.value >= 0L) { "Invalid cost snapshot." }
    require(recorded.tip.value in 0..1_000_000_000L) { "Invalid tip amount." }
    require(recorded.id.isNotBlank() && recorded.deviceId.isNotBlank()) { "Missing payment identity." }
    require(
        recorded.method == paymentMethod &&
            recorded.amount == total &&
            recorded.amount.value >= 0L
    ) { "Payment does not match the sale." }
    require(recorded.recordedAt == createdAt) { "Payment date does not match the sale." }
    if (recorded.method == PaymentMethod.CASH) {
        require(recorded.cashTendered != null && recorded.cashTendered >= recorded.amount) {
            "Cash received is less than the total."
        }
    } else {
        require(recorded.cashTendered == null) { "Cash tendered only applies to cash payments." }
    }
    require(refunds.map { it.id }.distinct().size == refunds.size) { "Duplicate refund IDs." }
    // Each refund may only take from what is still left of the received amount.
    var refundTotal = 0L
    refunds.forEach { refund ->
        require(
            refund.id.isNotBlank() &&
                refund.deviceId == recorded.deviceId &&
                refund.reason.isNotBlank()
        ) { "Invalid refund identity or reason." }
        // A refund must fall between the payment time and the order's last update.
        require(refund.recordedAt >= recorded.recordedAt && refund.recordedAt <= updatedAt) {
            "Invalid refund date."
        }
        // With 1000 cents received, refunds of 600 then 500 fail on the second, since only 400
        // remains.
        require(refund.amount.value > 0L && refund.amount.value <= recorded.amount.value - refundTotal) {
            "Refund exceeds the amount received."
        }
        refundTotal += refund.amount.value
    }
}
