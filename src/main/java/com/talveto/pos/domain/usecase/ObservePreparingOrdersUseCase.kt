/*
 * Streams orders whose status is NEW or PREPARING, passing both statuses as one list to the
 * repository's status filter.
 */
package com.talveto.pos.domain.usecase

import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.repository.OrderRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/** Observes orders that are new or being prepared. */
class ObservePreparingOrdersUseCase @Inject constructor(
    private val repository: OrderRepository,
) {
    operator fun invoke(): Flow<List<Order>> =
        repository.observeOrdersByStatus(listOf(OrderStatus.NEW, OrderStatus.PREPARING))
}
