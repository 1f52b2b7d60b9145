package com.talveto.pos.presentation.kitchen

import com.talveto.pos.domain.model.Order

/**
 * Forwards each advance action to the view model's advance.
 */
class AdvanceOrder(private val receiver: KitchenViewModel) : (Order) -> Unit {
    override fun invoke(order: Order) = receiver.advance(order)
}

/**
 * Forwards each cancel action to the view model's cancel.
 */
class CancelOrder(private val receiver: KitchenViewModel) : (Order) -> Unit {
    override fun invoke(order: Order) = receiver.cancel(order)
}
