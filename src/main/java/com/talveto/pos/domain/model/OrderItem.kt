/*
 * Models one order line whose price is the unit price plus each selected modifier's delta, times
 * quantity.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderItem(
    val id: String,
    val orderId: String,
    val productId: String,
    val name: String,
    val quantity: Int,
    val unitPrice: Money,
    val modifiers: List<SelectedModifier> = emptyList(),
) {
    /**
     * Example: unit 5.00 with deltas +1.00 and -0.50 gives 5.50, so quantity 2 gives a line total
     * of 11.00.
     */
    val effectiveUnitPrice: Money
        get() = modifiers.fold(unitPrice) { acc, modifier -> acc + modifier.priceDelta }

    val lineTotal: Money get() = effectiveUnitPrice * quantity
}
