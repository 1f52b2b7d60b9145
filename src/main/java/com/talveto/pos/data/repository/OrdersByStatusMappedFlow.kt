/*
 * Turns a flow of order-row lists into a flow of domain order lists; collecting it collects the
 * delegate, mapping each emitted list through OrdersByStatusMappedCollector.
 */
package com.talveto.pos.data.repository

import com.talveto.pos.data.local.entity.OrderWithItems
import com.talveto.pos.domain.model.Order
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow.map over List<OrderWithItems> -> List<Order>.
 */
class OrdersByStatusMappedFlow(private val delegate: Flow<List<OrderWithItems>>) :
    Flow<List<Order>> {
    override suspend fun collect(collector: FlowCollector<List<Order>>) {
        delegate.collect(OrdersByStatusMappedCollector(collector))
    }
}
