package com.talveto.pos.data.repository

import androidx.room.withTransaction
import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.Clock
import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.data.local.AppDatabase
import com.talveto.pos.data.local.dao.OrderDao
import com.talveto.pos.data.local.entity.OrderWithItems
import com.talveto.pos.data.local.mapper.toDomain
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.repository.OrderRepository
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.security.OwnerAccess
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

@Singleton
class OrderRepositoryImpl @Inject constructor(
    internal val orderDao: OrderDao,
    internal val clock: Clock,
    private val dispatchers: DispatcherProvider,
    internal val db: AppDatabase,
    internal val settings: SettingsRepository,
    internal val access: OwnerAccess,
) : OrderRepository {
    override fun observeActiveOrders(): Flow<List<Order>> =
        orderDao.observeActive().map { rows -> rows.map(OrderWithItems::toDomain) }.flowOn(dispatchers.io)

    /**
     * Statuses are passed as enum names, so they are compared against the strings produced by
     * OrderStatus.name.
     */
    override fun observeOrdersByStatus(statuses: List<OrderStatus>): Flow<List<Order>> =
        orderDao.observeByStatuses(statuses.map(OrderStatus::name))
            .map { rows -> rows.map(OrderWithItems::toDomain) }
            .flowOn(dispatchers.io)

    /**
     * Emits null while no row has this id, instead of failing.
     */
    override fun observeOrder(orderId: String): Flow<Order?> =
        orderDao.observeOrder(orderId).map { row -> row?.toDomain() }.flowOn(dispatchers.io)

    override fun observeRecentOrders(limit: Int): Flow<List<Order>> =
        orderDao.observeRecent(limit).map { rows -> rows.map(OrderWithItems::toDomain) }.flowOn(dispatchers.io)

    override suspend fun getOrder(orderId: String): Order? = withContext(dispatchers.io) {
        orderDao.getOrder(orderId)?.toDomain()
    }

    override suspend fun getOrderByNumber(orderNumber: Int): Order? = withContext(dispatchers.io) {
        orderDao.getOrderByNumber(orderNumber)?.toDomain()
    }

    override suspend fun getOrdersBetween(startMillis: Long, endMillis: Long): List<Order> =
        withContext(dispatchers.io) {
            orderDao.getBetween(startMillis, endMillis).map(OrderWithItems::toDomain)
        }

    override suspend fun getFinancialOrdersBetween(startMillis: Long, endMillis: Long): List<Order> =
        withContext(dispatchers.io) {
            orderDao.getFinancialCandidates(startMillis, endMillis).map(OrderWithItems::toDomain)
        }

    /**
     * createOrderResult already yields an AppResult, so no extra wrapping is added here.
     */
    override suspend fun createOrder(draft: NewOrderDraft): AppResult<Order> =
        withContext(dispatchers.io) { createOrderResult(draft) }

    override suspend fun upsertFromRemote(order: Order): AppResult<Order> =
        withContext(dispatchers.io) {
            runCatching {
                db.withTransaction { upsertFromRemoteInTransaction(this@OrderRepositoryImpl, order) }
            }.fold({ AppResult.Success(it) }) { AppResult.Failure(AppError.Unexpected(it.message ?: it::class.simpleName ?: "error", it)) }
        }

    override suspend fun updateStatus(orderId: String, target: OrderStatus): AppResult<Order> =
        withContext(dispatchers.io) {
            // There is no runCatching here, because the helper returns the AppResult itself;
            // anything it throws rolls the transaction back and reaches the caller.
            db.withTransaction { updateStatusInTransaction(this@OrderRepositoryImpl, orderId, target) }
        }

    override suspend fun recordRefund(orderId: String, refundId: String, amount: Long, reason: String, reference: String?): AppResult<Order> =
        withContext(dispatchers.io) {
            // This is read before runCatching, so a failure while loading settings is thrown to
            // the caller rather than returned as Failure.
            val refundDeviceId = settings.current().deviceId
            runCatching {
                // Checks run in order (owner access, then input, then the transaction), so invalid
                // input never opens a transaction.
                access.requireOwner()
                // require throws IllegalArgumentException, whose message becomes the Failure
                // message; for example, a 301-character reason or a blank refundId both yield the
                // refund-reason prompt.
                require(refundId.isNotBlank() && reason.isNotBlank() && reason.length <= 300) { "Enter a refund reason (up to 300 characters)." }
                // A null reference counts as length 0 and passes, while a 101-character reference
                // fails.
                require((reference?.length ?: 0) <= 100) { "Refund reference is too long." }
                db.withTransaction { recordRefundInTransaction(this@OrderRepositoryImpl, orderId, refundDeviceId, Money(amount), reason, reference, refundId) }
            }.fold({ AppResult.Success(it) }) { AppResult.Failure(AppError.Unexpected(it.message ?: it::class.simpleName ?: "error", it)) }
        }

    override suspend fun collectTicket(orderId: String): AppResult<Order> = withContext(dispatchers.io) {
        // Failures are wrapped with the same message fallback as upsert and refund.
        runCatching { db.withTransaction { collectTicketOrder(orderId) } }
            .fold({ AppResult.Success(it) }) { AppResult.Failure(AppError.Unexpected(it.message ?: it::class.simpleName ?: "error", it)) }
    }

    override fun observeModifiedOrders(): Flow<List<Order>> =
        orderDao.observeModified().map { rows -> rows.map(OrderWithItems::toDomain) }

    override suspend fun syncPage(afterId: String): List<Order> = withContext(dispatchers.io) {
        // The cursor is an order id passed straight to the DAO, and the resulting rows are mapped
        // to domain orders.
        orderDao.syncPage(afterId).map(OrderWithItems::toDomain)
    }

    override suspend fun getActiveOrdersSnapshot(): List<Order> = withContext(dispatchers.io) {
        // This is a single read rather than a flow, so later changes are not reflected in the
        // returned list.
        orderDao.getActiveSnapshot().map(OrderWithItems::toDomain)
    }
}
