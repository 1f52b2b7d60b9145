/*
 * Streams orders in the READY status through the same repository status filter, using a
 * one-element status list.
 */
package com.talveto.pos.domain.usecase

import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.repository.OrderRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/** Observes orders that are ready. */
class ObserveReadyOrdersUseCase @Inject constructor(
    private val repository: OrderRepository,
) {
    operator fun invoke(): Flow<List<Order>> =
        repository.observeOrdersByStatus(listOf(OrderStatus.READY))
}
