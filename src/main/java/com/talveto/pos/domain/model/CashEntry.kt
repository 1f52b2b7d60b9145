package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

/** A movement of cash in a shift's drawer; [orderId] is set for sales and refunds only. */
@Serializable
data class CashEntry(
    val id: String,
    val kind: CashEntryKind,
    val amount: Money,
    val recordedAt: Long,
    val reason: String,
    val orderId: String? = null,
)

enum class CashEntryKind { SALE, REFUND, CASH_IN, CASH_OUT }
