/*
 * Request body asking for the next page of orders after an order id.
 */
package com.talveto.pos.owner

import kotlinx.serialization.Serializable

@Serializable
data class Download(
    val afterOrderId: String = "",
)
