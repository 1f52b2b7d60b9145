/*
 * Immutable payments screen state: recent orders, device id, currency symbol, a busy flag and an
 * optional message.
 */
package com.talveto.pos.presentation.payments

import com.talveto.pos.domain.model.Order

data class PaymentsState(
    val orders: List<Order> = emptyList(),
    val deviceId: String = "",
    val currency: String = "R",
    val busy: Boolean = false,
    val message: String? = null,
)
