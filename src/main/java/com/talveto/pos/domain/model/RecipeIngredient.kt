/*
 * Computes one ingredient's cost in minor money units from a pack price, pack and portion quantity
 * strings, and a usable yield; cost validates fields, then parses both quantities through
 * quantity.
 */
package com.talveto.pos.domain.model

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.Serializable

@Serializable
data class RecipeIngredient(
    val name: String,
    val unit: String,
    val packQuantity: String,
    val packCost: Money,
    val portionQuantity: String,
    val usablePercent: Int = 100,
) {
    fun cost(): Money {
        require(name.isNotBlank() && name.length <= 80 && unit in listOf("g", "ml", "each")) {
            "Enter an ingredient and unit (g, ml or each)."
        }
        require(packCost.value >= 0 && usablePercent in 1..100) {
            "Enter a positive usable yield and non-negative cost."
        }
        // Example: cost 1000, pack "500", portion "125", usable 80 gives 12,500,000 / 40,000 =
        // 312.5, rounded up to 313.
        val pack = quantity(packQuantity)
        val portion = quantity(portionQuantity)
        // Portion's share of the pack cost, scaled up for the unusable part and rounded up.
        val value = BigDecimal.valueOf(packCost.value).multiply(portion)
            .multiply(BigDecimal(100))
            .divide(pack.multiply(BigDecimal(usablePercent)), 0, RoundingMode.CEILING)
        // Throws if the rounded value exceeds the Long range.
        return Money(value.longValueExact())
    }
    private fun quantity(value: String): BigDecimal {
        // Accepts a comma or dot separator.
        require(value.matches(Regex("[0-9]{1,9}(?:[.,][0-9]{1,3})?"))) { "Quantities need up to three decimal places." }
        // A zero pack quantity is rejected here, so the division never divides by zero.
        return BigDecimal(value.replace(',', '.')).also { require(it > BigDecimal.ZERO) { "Quantities must be above zero." } }
    }
}
