/*
 * Order callback that passes each order to the view model's markCollected.
 */
package com.talveto.pos.presentation.kitchen

import com.talveto.pos.domain.model.Order

class MarkOrderCollected(private val receiver: KitchenViewModel) : (Order) -> Unit {
    override fun invoke(order: Order) = receiver.markCollected(order)
}
