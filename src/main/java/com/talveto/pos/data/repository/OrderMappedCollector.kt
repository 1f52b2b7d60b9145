package com.talveto.pos.data.repository

import com.talveto.pos.data.local.entity.OrderWithItems
import com.talveto.pos.data.local.mapper.toDomain
import com.talveto.pos.domain.model.Order
import kotlinx.coroutines.flow.FlowCollector

class OrderMappedCollector<T>(private val collector: FlowCollector<Order?>) :
    FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        collector.emit((value as OrderWithItems?)?.toDomain())
    }
}
