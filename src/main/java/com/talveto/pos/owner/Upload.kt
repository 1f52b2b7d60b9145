package com.talveto.pos.owner

import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Order
import kotlinx.serialization.Serializable

/**
 * The orders to upload, optionally with an initial menu, the applied revision and the setup flags.
 */
@Serializable
data class Upload(
    val orders: List<Order>,
    val initialMenu: MenuTransfer? = null,
    val appliedRevision: Int = 0,
    val onboardingComplete: Boolean = false,
    val allowForeignOrderSkip: Boolean = false,
)
