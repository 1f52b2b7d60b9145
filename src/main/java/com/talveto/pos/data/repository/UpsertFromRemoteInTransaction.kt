package com.talveto.pos.data.repository

import com.talveto.pos.data.local.mapper.toDomain
import com.talveto.pos.data.local.mapper.toEntity
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderMerge

/**
 * Merges [order] with whatever already persists locally and writes the result only when it differs
 * from the stored copy. Returns the merged order.
 */
internal suspend fun upsertFromRemoteInTransaction(impl: OrderRepositoryImpl, order: Order): Order {
    val local = impl.orderDao.getOrder(order.id)?.toDomain()
    val merged = OrderMerge.merge(local, order)
    // A missing local copy always differs, so a first arrival is written; identical merges skip
    // the write.
    if (merged != local) {
        impl.orderDao.upsertOrderWithItems(merged.toEntity(), merged.items.map { it.toEntity() })
    }
    return merged
}
