/*
 * Room row for one order line, joined to its order only by orderId.
 */
package com.talveto.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Prices are whole cents held in a Long.
 */
@Entity(tableName = "order_items")
data class OrderItemEntity(
    @PrimaryKey val id: String,
    val orderId: String,
    val productId: String,
    val name: String,
    val quantity: Int,
    val unitPriceCents: Long,
    val modifiersJson: String,           // JSON-encoded modifiers
)
