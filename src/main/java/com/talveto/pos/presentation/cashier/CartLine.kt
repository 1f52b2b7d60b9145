/*
 * Holds one cart entry and derives its prices: each modifier's priceDelta is added to the product
 * price, the line total multiplies that by quantity, and signature builds a text key from product
 * fields and modifiers.
 */
package com.talveto.pos.presentation.cashier

import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.SelectedModifier

data class CartLine(
    val id: String,
    val product: Product,
    val quantity: Int,
    val modifiers: List<SelectedModifier>
) {
    val unitPrice: Money
        get() = modifiers.fold(product.price) { price, modifier ->
            price + modifier.priceDelta
        }
    val lineTotal: Money
        get() = unitPrice * quantity
    val signature: String
        get() =
            "${product.id}|${product.name}|${product.price}|${product.recipe}|${product.modifierGroups}|${
                modifiers.sortedBy { it.id }.joinToString(",") { "${it.id}:${it.name}:${it.priceDelta}" }
            }"
}
