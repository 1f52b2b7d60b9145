/*
 * Serializable payload that carries only a string id, encoded through kotlinx.serialization.
 */
package com.talveto.pos.owner

import kotlinx.serialization.Serializable

@Serializable
data class PaymentCheck(val id: String)
