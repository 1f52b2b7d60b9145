/*
 * Exposes the repository's stream of active orders unchanged; which orders count as active is
 * decided by the repository.
 */
package com.talveto.pos.domain.usecase

import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.repository.OrderRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/** Observes the active orders. */
class ObserveActiveOrdersUseCase @Inject constructor(
    private val repository: OrderRepository,
) {
    operator fun invoke(): Flow<List<Order>> = repository.observeActiveOrders()
}
