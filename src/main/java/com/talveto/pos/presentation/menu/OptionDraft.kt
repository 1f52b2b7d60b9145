package com.talveto.pos.presentation.menu

import com.talveto.pos.domain.model.Money
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Price stays a String; estimatedCost decodes as null when absent. The defaults make a new blank
 * option with a fresh id.
 */
@Serializable
internal data class OptionDraft(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val price: String = "0.00",
    val estimatedCost: Money? = null,
)
