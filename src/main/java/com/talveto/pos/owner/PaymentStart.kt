/*
 * Serializable payload that wraps one Order, so Order must be serializable too.
 */
package com.talveto.pos.owner

import com.talveto.pos.domain.model.Order
import kotlinx.serialization.Serializable

@Serializable
data class PaymentStart(val order: Order)
