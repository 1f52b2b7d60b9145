/*
 * Holds one refund as an immutable, kotlinx-serializable value; reference defaults to null when
 * omitted.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RecordedRefund(
    val id: String,
    val amount: Money,
    val recordedAt: Long,
    val deviceId: String,
    val reason: String,
    val reference: String? = null
)
