package com.talveto.pos.presentation.menu

import kotlinx.serialization.Serializable

/**
 * Serializable; minimum and maximum are held as strings, not parsed numbers.
 */
@Serializable
internal data class GroupDraft(
    val id: String,
    val name: String,
    val minimum: String,
    val maximum: String,
    val options: List<OptionDraft>,
    val allowAll: Boolean = false,
)
