package com.talveto.pos.owner

import kotlinx.serialization.Serializable

/**
 * One trading event. Revision starts at 0.
 */
@Serializable
data class TradingEvent(
    val id: String,
    val name: String,
    val costs: Long,
    val revision: Int = 0,
)
