/*
 * Room fills items with every order_items row whose orderId equals the embedded order's id.
 */
package com.talveto.pos.data.local.entity

import androidx.room.Embedded
import androidx.room.Relation

data class OrderWithItems(
    @Embedded val order: OrderEntity,
    @Relation(parentColumn = "id", entityColumn = "orderId")
    val items: List<OrderItemEntity>,
)
