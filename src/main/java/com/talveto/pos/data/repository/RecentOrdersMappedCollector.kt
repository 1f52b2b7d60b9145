/*
 * Maps every list of order rows it receives to a list of domain orders of the same size and order,
 * then emits that list downstream.
 */
package com.talveto.pos.data.repository

import com.talveto.pos.data.local.entity.OrderWithItems
import com.talveto.pos.data.local.mapper.toDomain
import com.talveto.pos.domain.model.Order
import kotlinx.coroutines.flow.FlowCollector

class RecentOrdersMappedCollector<T>(private val collector: FlowCollector<List<Order>>) :
    FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val items = value as List<OrderWithItems>
        collector.emit(items.map { data -> data.toDomain() })
    }
}
