package com.talveto.pos.domain.model

/** One row of a payment-method breakdown: tender, order count, total. */
data class PaymentBreakdown(
    val method: PaymentMethod,
    val orderCount: Int,
    val amount: Money
)
