package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input; a product without "available" decodes
 * as available, with no modifiers or recipe.
 */
@Serializable
data class Product(
    val id: String,
    val name: String,
    val categoryId: String,
    val price: Money,
    val emoji: String,
    val available: Boolean = true,
    val description: String = "",
    /** Optional per-product image; null when the product has none. */
    val image: String? = null,
    val modifierGroups: List<ModifierGroup> = emptyList(),
    val recipe: Recipe? = null,

    // Preparation station and target prep time. Defaults let data without
    // these fields deserialize cleanly.
    val station: String = "Kitchen",
    val targetMinutes: Int = 10
)
