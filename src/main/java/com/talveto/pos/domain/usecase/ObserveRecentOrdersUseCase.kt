/*
 * Streams the newest orders from the repository, capped at a limit that defaults to 100 when the
 * caller gives none.
 */
package com.talveto.pos.domain.usecase

import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.repository.OrderRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

/** Observes the most recent orders, up to [limit]. */
class ObserveRecentOrdersUseCase @Inject constructor(
    private val repository: OrderRepository,
) {
    operator fun invoke(limit: Int = 100): Flow<List<Order>> =
        repository.observeRecentOrders(limit)
}
