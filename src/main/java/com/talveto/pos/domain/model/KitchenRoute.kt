/*
 * Serializable product-to-station assignment; omitted fields default to the Kitchen station and
 * ten minutes.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class KitchenRoute(
    val productId: String,
    val station: String = "Kitchen",
    val targetMinutes: Int = 10
)
