/*
 * Exposes a flow of nullable order rows as a flow of nullable domain orders by collecting the
 * delegate through an OrderMappedCollector on every collect.
 */
package com.talveto.pos.data.repository

import com.talveto.pos.data.local.entity.OrderWithItems
import com.talveto.pos.domain.model.Order
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow.map over OrderWithItems? -> Order?.
 */
class OrderMappedFlow(private val delegate: Flow<OrderWithItems?>) : Flow<Order?> {
    override suspend fun collect(collector: FlowCollector<Order?>) {
        delegate.collect(OrderMappedCollector(collector))
    }
}
