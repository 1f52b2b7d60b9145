package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Recipe(val ingredients: List<RecipeIngredient>) {
    fun cost(): Money {
        require(ingredients.isNotEmpty()) { "Add at least one ingredient or packaging component." }
        // Summing with addExact throws ArithmeticException on overflow instead of wrapping; an
        // empty recipe is rejected above.
        return Money(ingredients.fold(0L) { sum, ingredient -> Math.addExact(sum, ingredient.cost().value) })
    }
}

// Recipe cost plus the estimated cost of each selected modifier; null if any part has no estimate.
fun Product.estimatedUnitCost(selected: List<SelectedModifier>): Money? {
    val base = recipe?.cost() ?: return null
    val options = modifierGroups.flatMap { it.options }.associateBy { it.id }
    var total = base.value
    for (modifier in selected) {
        // An unknown modifier id, or an option without an estimate, makes the whole estimate null.
        total = Math.addExact(total, (options[modifier.id]?.estimatedCost ?: return null).value)
    }
    return Money(total)
}
