/*
 * Serializable option group whose selection bounds default to zero-or-one; the required and
 * single-choice flags are computed from those bounds, not stored.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ModifierGroup(
    val id: String,
    val name: String,
    val minSelect: Int = 0,
    val maxSelect: Int = 1,
    val options: List<ModifierOption> = emptyList()
) {
    val isRequired: Boolean get() = minSelect > 0
    /**
     * Only a max of exactly 1 counts, so 0 or 2 reads as not single-choice.
     */
    val isSingleChoice: Boolean get() = maxSelect == 1
}
