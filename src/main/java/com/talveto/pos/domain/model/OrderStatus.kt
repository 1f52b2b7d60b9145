/*
 * Defines the order lifecycle NEW, PREPARING, READY, COLLECTED, with CANCELLED reachable from
 * every non-terminal status. COLLECTED and CANCELLED are terminal: they allow no transition and
 * have no next status.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    /**
     * Declaration order matters because OrderMerge compares ordinals to pick the further-advanced
     * status.
     */
    NEW, PREPARING, READY, COLLECTED, CANCELLED;

    val isTerminal: Boolean get() = this == COLLECTED || this == CANCELLED

    val isActive: Boolean get() = !isTerminal

    fun canTransitionTo(target: OrderStatus): Boolean = when (this) {
        NEW -> target == PREPARING || target == CANCELLED
        PREPARING -> target == READY || target == CANCELLED
        READY -> target == COLLECTED || target == CANCELLED
        COLLECTED, CANCELLED -> false
    }

    fun next(): OrderStatus? = when (this) {
        NEW -> PREPARING
        PREPARING -> READY
        READY -> COLLECTED
        COLLECTED, CANCELLED -> null
    }

    companion object {
        val activeStatuses = listOf(NEW, PREPARING, READY)
    }
}
