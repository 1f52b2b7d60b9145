/*
 * Changes an order's status with a single row update instead of rewriting the whole order.
 */
package com.talveto.pos.data.repository

import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.data.local.mapper.toDomain
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus

/**
 * Loads the persisted order for [orderId] and moves it to [target] if that transition is allowed.
 */
internal suspend fun updateStatusInTransaction(
    impl: OrderRepositoryImpl,
    orderId: String,
    target: OrderStatus,
): AppResult<Order> {
    val order = impl.orderDao.getOrder(orderId)?.toDomain()
        ?: return AppResult.Failure(AppError.NotFound("Order $orderId not found."))
    // Asking for the current status is a no-op success, with no write and no version bump.
    if (order.status == target) return AppResult.Success(order)
    if (!order.status.canTransitionTo(target)) {
        return AppResult.Failure(
            AppError.InvalidStateTransition("Cannot move order #${order.orderNumber} from ${order.status} to $target."),
        )
    }
    return try {
        // If the clock is behind the stored updatedAt, the stored time is reused so updatedAt
        // never decreases.
        val now = impl.clock.now().coerceAtLeast(order.updatedAt)
        val version = order.version + 1
        impl.orderDao.updateStatusRow(orderId, target.name, now, version)
        // The result is built from the loaded copy plus the new fields, not read back after the
        // update.
        val updated = order.copy(status = target, updatedAt = now, version = version)
        AppResult.Success(updated)
    } catch (error: Throwable) {
        // Only failures from the update are caught here. Errors while loading at the start still
        // propagate.
        AppResult.Failure(AppError.Unexpected(error.message ?: error::class.simpleName ?: "error", error))
    }
}
