package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

/** A chosen modifier with the price change it applies. */
@Serializable
data class SelectedModifier constructor(
    val id: String,
    val name: String,
    val priceDelta: Money = Money.ZERO,
)
