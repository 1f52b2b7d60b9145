/*
 * Contract for order storage and sync. Observers stream active, recent, status-filtered, single
 * and modified orders. Suspending calls create orders, look them up, query them by time range,
 * change their status and merge remote orders, with most writes returning AppResult.
 */
package com.talveto.pos.domain.repository

import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import kotlinx.coroutines.flow.Flow

interface OrderRepository {
    fun observeActiveOrders(): Flow<List<Order>>
    fun observeRecentOrders(limit: Int = 100): Flow<List<Order>>
    fun observeOrdersByStatus(statuses: List<OrderStatus>): Flow<List<Order>>
    fun observeOrder(orderId: String): Flow<Order?>
    suspend fun getOrder(orderId: String): Order?
    suspend fun getOrderByNumber(orderNumber: Int): Order?
    suspend fun createOrder(draft: NewOrderDraft): AppResult<Order>
    suspend fun getOrdersBetween(startMillis: Long, endMillis: Long): List<Order>
    /**
     * By default this runs the plain range query, so financial reports see the same orders unless
     * an implementation narrows them.
     */
    suspend fun getFinancialOrdersBetween(startMillis: Long, endMillis: Long): List<Order> = getOrdersBetween(startMillis, endMillis)
    suspend fun getActiveOrdersSnapshot(): List<Order>
    suspend fun updateStatus(orderId: String, target: OrderStatus): AppResult<Order>
    /**
     * Refunds and ticket collection return a Validation failure by default instead of throwing.
     */
    suspend fun recordRefund(orderId: String, refundId: String, amount: Long, reason: String, reference: String? = null): AppResult<Order> =
        AppResult.Failure(AppError.Validation("Refund recording is unavailable."))

    suspend fun collectTicket(orderId: String): AppResult<Order> =
        AppResult.Failure(AppError.Validation("Collection scanner unavailable."))
    fun observeModifiedOrders(): Flow<List<Order>>

    suspend fun upsertFromRemote(order: Order): AppResult<Order>
    suspend fun syncPage(afterId: String = ""): List<Order>
}
