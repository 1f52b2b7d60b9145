/*
 * Marks a stored order as collected by loading it, rejecting it when ticket eligibility returns a
 * message, then passing the result of updateStatus back as the order or a thrown error.
 */
package com.talveto.pos.data.repository

import com.talveto.pos.core.AppResult
import com.talveto.pos.data.local.mapper.toDomain
import com.talveto.pos.domain.model.CollectionTicket
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus

internal suspend fun OrderRepositoryImpl.collectTicketOrder(orderId: String): Order {
    val order = orderDao.getOrder(orderId)?.toDomain() ?: error("Order not found on this device.")
    // A null from eligibility means the order may be collected, and any other value becomes the
    // exception message.
    CollectionTicket.eligibility(order)?.let { error(it) }
    // A failure result is rethrown using its error message.
    return updateStatus(orderId, OrderStatus.COLLECTED).let {
        (it as? AppResult.Success)?.data ?: error((it as AppResult.Failure).error.message)
    }
}
