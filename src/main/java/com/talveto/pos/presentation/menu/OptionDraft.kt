package com.talveto.pos.presentation.menu

import com.talveto.pos.domain.model.Money
import kotlinx.serialization.Serializable

/**
 * Price stays a String; estimatedCost decodes as null when absent.
 */
@Serializable
internal data class OptionDraft(
    val id: String,
    val name: String,
    val price: String,
    val estimatedCost: Money? = null,
)
