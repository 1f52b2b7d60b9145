/*
 * Writes any target status straight through the repository, unlike advancing, which first looks up
 * the order and computes the next status.
 */
package com.talveto.pos.domain.usecase

import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.repository.OrderRepository
import javax.inject.Inject

/** Directly sets the status of an order. */
class SetOrderStatusUseCase @Inject constructor(
    private val repository: OrderRepository,
) {
    suspend operator fun invoke(orderId: String, target: OrderStatus): AppResult<Order> =
        repository.updateStatus(orderId, target)
}
