/*
 * Builds stock-usage lists from product recipes and totals them across an order draft.
 * Product.stockUsage turns each recipe ingredient into a scaled integer quantity.
 * NewOrderDraft.stockUsage multiplies each item's stored list by the item count and merges entries
 * that share a name and unit.
 */
package com.talveto.pos.domain.model

import java.math.BigDecimal
import java.math.RoundingMode

fun Product.stockUsage(): List<StockUsage>? {
    // A missing recipe or ingredient list gives null, while an empty ingredient list gives an
    // empty list.
    val recipe = recipe ?: return null
    val ingredients = recipe.ingredients ?: return null
    return ingredients.map { ingredient ->
        ingredient.cost()
        // Commas count as decimal points. The portion is multiplied by 100000, divided by
        // usablePercent and rounded up, so "1,5" at 70 gives 150000/70 = 2142.86, stored as 2143.
        // A usablePercent of zero, or a result too large for Long, throws ArithmeticException.
        val rawAmount = BigDecimal(ingredient.portionQuantity.replace(',', '.'))
            .multiply(BigDecimal(100_000))
            .divide(BigDecimal(ingredient.usablePercent), 0, RoundingMode.CEILING)
            .longValueExact()
        StockUsage(ingredient.name.trim(), ingredient.unit, rawAmount)
    }
}

/**
 * Names match without regard to case, and the first entry's spelling is kept. For example, 200 ml
 * "Milk" ×2 plus 150 ml "milk" ×1 gives Milk 550 ml. Items without a list add nothing, and
 * overflow throws.
 */
fun NewOrderDraft.stockUsage(): List<StockUsage> =
    items.flatMap { item ->
        (item.stockUsage ?: emptyList()).map { usage ->
            usage.copy(quantity = Math.multiplyExact(usage.quantity, item.quantity.toLong()))
        }
    }.groupBy { it.name.lowercase() to it.unit }
        .map { (_, entries) -> entries.first().copy(quantity = entries.fold(0L) { sum, entry -> Math.addExact(sum, entry.quantity) }) }
