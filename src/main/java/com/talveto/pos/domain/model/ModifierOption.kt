package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

/** One choice inside a modifier group, with its price on top of the product and its estimated cost. */
@Serializable
data class ModifierOption(
    val id: String,
    val name: String,
    val priceDelta: Money = Money.ZERO,
    val estimatedCost: Money? = null,
)
