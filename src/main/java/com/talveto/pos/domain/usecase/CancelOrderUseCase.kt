/*
 * Cancels an order by writing the cancelled status through the repository; no lookup or check of
 * the current status happens here, so the repository decides failures.
 */
package com.talveto.pos.domain.usecase

import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.repository.OrderRepository
import javax.inject.Inject

/** Cancels an order by setting its status to [OrderStatus.CANCELLED]. */
class CancelOrderUseCase @Inject constructor(
    private val repository: OrderRepository,
) {
    suspend operator fun invoke(orderId: String): AppResult<Order> =
        repository.updateStatus(orderId, OrderStatus.CANCELLED)
}
