/*
 * Advances an order one step: it loads the order, asks its status for the successor, and only then
 * writes that status back through the repository.
 */
package com.talveto.pos.domain.usecase

import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.repository.OrderRepository
import javax.inject.Inject

/**
 * Moves an order to its next status, as given by `OrderStatus.next()`.
 */
class AdvanceOrderStatusUseCase @Inject constructor(
    private val repository: OrderRepository,
) {
    suspend operator fun invoke(orderId: String): AppResult<Order> {
        val order = repository.getOrder(orderId)
            ?: return AppResult.Failure(AppError.NotFound("Order $orderId not found."))
        // A null successor means the status has no next step, so nothing is written.
        val next = order.status.next()
            ?: return AppResult.Failure(
                AppError.InvalidStateTransition("Order is already ${order.status}."),
            )
        return repository.updateStatus(orderId, next)
    }
}
