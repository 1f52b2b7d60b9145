package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

/** How a completed order was settled. */
@Serializable
enum class PaymentMethod(val label: String) {
    /**
     * Serialized by constant name, so renaming an entry breaks previously stored values.
     */
    CASH("Cash"),
    CARD("Card"),
    MOBILE("Mobile"),
    OTHER("Other");

    companion object {
        val DEFAULT = CASH
    }
}
