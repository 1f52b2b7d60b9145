package com.talveto.pos.domain.model

/** A cart line when building an order — a product reference, not yet a stored line. */
data class NewOrderItemDraft(
    val productId: String,
    val name: String,
    val quantity: Int,
    val unitPrice: Money,
    val modifiers: List<SelectedModifier> = emptyList(),
    /** Snapshot used to validate the selected modifiers. */
    val modifierGroups: List<ModifierGroup> = emptyList(),
    /** Estimated cost of one unit; null when unknown. */
    val estimatedUnitCost: Money? = null,
    /** Recipe snapshot for this product, when available. */
    val stockUsage: List<StockUsage>? = null,
    val kitchenRoute: KitchenRoute? = null,
)
