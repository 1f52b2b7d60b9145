/*
 * Serializable record of one stock item used up: its name, its unit and an integer quantity.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class StockUsage(
    val name: String,
    val unit: String,
    val quantity: Long,
)
