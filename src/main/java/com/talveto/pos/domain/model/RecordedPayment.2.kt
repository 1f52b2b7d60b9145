package com.talveto.pos.domain.model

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
    require(recorded.estimatedCost == null || recorded.estimatedCost.cents >= 0L) { "Invalid cost snapshot." }
    require(recorded.tip.cents in 0..1_000_000_000L) { "Invalid tip amount." }
    require(recorded.id.isNotBlank() && recorded.deviceId.isNotBlank()) { "Missing payment identity." }
    require(
        recorded.method == paymentMethod &&
            recorded.amount == total &&
            recorded.amount.cents >= 0L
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
        require(refund.amount.cents > 0L && refund.amount.cents <= recorded.amount.cents - refundTotal) {
            "Refund exceeds the amount received."
        }
        refundTotal += refund.amount.cents
    }
}
