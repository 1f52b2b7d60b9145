package com.talveto.pos.owner

import com.talveto.pos.domain.model.Order

/**
 * State for a QR payment: the order awaiting payment, its pay link,
 * whether work is in progress, a message to show, and the paid order.
 */
data class QrPaymentState(
    val pending: Order? = null,
    val url: String? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val paid: Order? = null,
)
