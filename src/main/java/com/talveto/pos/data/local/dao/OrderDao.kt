/*
 * Room access to orders, their item rows and the daily ticket counter. Reads come as one-off
 * suspend queries or as Flows that Room re-runs whenever the tables they read change, and each
 * read returns OrderWithItems. Orders change through three writes: upsertOrderWithItems replaces
 * an order and its whole item set, updateStatusRow touches only the status columns, and
 * createOrderWithNumber bumps the single counter row and inserts the new order inside one
 * transaction.
 */
package com.talveto.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.talveto.pos.data.local.entity.OrderCounterEntity
import com.talveto.pos.data.local.entity.OrderEntity
import com.talveto.pos.data.local.entity.OrderItemEntity
import com.talveto.pos.data.local.entity.OrderWithItems
import kotlinx.coroutines.flow.Flow

@Dao
abstract class OrderDao {
    @Transaction
    @Query("SELECT * FROM orders WHERE id = :orderId")
    abstract suspend fun getOrder(orderId: String): OrderWithItems?

    /** The latest order carrying [orderNumber]; numbers restart each day. */
    @Transaction
    @Query("SELECT * FROM orders WHERE orderNumber = :orderNumber ORDER BY createdAt DESC LIMIT 1")
    abstract suspend fun getOrderByNumber(orderNumber: Int): OrderWithItems?

    @Transaction
    @Query("SELECT * FROM orders WHERE createdAt >= :start AND createdAt < :end ORDER BY createdAt")
    abstract suspend fun getBetween(start: Long, end: Long): List<OrderWithItems>

    /** Orders made in the range, and older ones whose refunds may fall in it (a refund is never later than updatedAt). */
    @Transaction
    @Query(
        "SELECT * FROM orders WHERE (createdAt >= :start AND createdAt < :end) " +
            "OR (refundsJson != '[]' AND updatedAt >= :start) ORDER BY createdAt"
    )
    abstract suspend fun getFinancialCandidates(start: Long, end: Long): List<OrderWithItems>

    /**
     * One-off read of orders still in NEW, PREPARING or READY, oldest first.
     */
    @Transaction
    @Query("SELECT * FROM orders WHERE status IN ('NEW','PREPARING','READY') ORDER BY createdAt")
    abstract suspend fun getActiveSnapshot(): List<OrderWithItems>

    /** One page of 100 orders after [afterId], in id order. */
    @Transaction
    @Query("SELECT * FROM orders WHERE id > :afterId ORDER BY id LIMIT 100")
    abstract suspend fun syncPage(afterId: String): List<OrderWithItems>

    /**
     * Same filter and order as getActiveSnapshot, but re-emitted after every change to the tables
     * it reads.
     */
    @Transaction
    @Query("SELECT * FROM orders WHERE status IN ('NEW','PREPARING','READY') ORDER BY createdAt")
    abstract fun observeActive(): Flow<List<OrderWithItems>>

    /**
     * Statuses are matched against their stored string names; an empty list matches no rows.
     */
    @Transaction
    @Query("SELECT * FROM orders WHERE status IN (:statuses) ORDER BY createdAt")
    abstract fun observeByStatuses(statuses: List<String>): Flow<List<OrderWithItems>>

    /**
     * Emits null while no order has that id, and emits again if one appears later.
     */
    @Transaction
    @Query("SELECT * FROM orders WHERE id = :orderId")
    abstract fun observeOrder(orderId: String): Flow<OrderWithItems?>

    /**
     * Newest first, at most limit rows.
     */
    @Transaction
    @Query("SELECT * FROM orders ORDER BY createdAt DESC LIMIT :limit")
    abstract fun observeRecent(limit: Int): Flow<List<OrderWithItems>>

    /** Emits on every change of the orders, latest change first. */
    @Transaction
    @Query("SELECT * FROM orders ORDER BY updatedAt DESC LIMIT 200")
    abstract fun observeModified(): Flow<List<OrderWithItems>>

    @Upsert
    abstract suspend fun upsertOrder(order: OrderEntity)

    @Upsert
    abstract suspend fun upsertItems(items: List<OrderItemEntity>)

    @Query("DELETE FROM order_items WHERE orderId = :orderId")
    abstract suspend fun deleteItems(orderId: String)

    /**
     * The three writes share one transaction, so a reader never sees the order with only part of
     * its new items.
     */
    @Transaction
    open suspend fun upsertOrderWithItems(order: OrderEntity, items: List<OrderItemEntity>) {
        upsertOrder(order)
        // Removing the old rows first drops items no longer in the order; upserting alone would
        // leave them behind.
        deleteItems(order.id)
        upsertItems(items)
    }

    /**
     * Only status, updatedAt and version change; a missing id updates zero rows without an error.
     */
    @Query("UPDATE orders SET status = :status, updatedAt = :updatedAt, version = :version WHERE id = :orderId")
    abstract suspend fun updateStatusRow(orderId: String, status: String, updatedAt: Long, version: Long)

    /**
     * The counter is one row with id 0; null when that row does not exist yet.
     */
    @Query("SELECT * FROM order_counter WHERE id = 0")
    abstract suspend fun counter(): OrderCounterEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun saveCounter(counter: OrderCounterEntity)

    /**
     * Default conflict strategy aborts, so an id that already exists throws instead of overwriting
     * the stored order.
     */
    @Insert
    abstract suspend fun insertOrder(order: OrderEntity)

    /**
     * Gives [base] the next ticket number of [dayKey] (restarting at 1 on a new day) plus
     * [numberOffset], and stores it with its items.
     */
    @Transaction
    open suspend fun createOrderWithNumber(
        dayKey: String,
        base: OrderEntity,
        items: List<OrderItemEntity>,
        numberOffset: Int,
    ): OrderEntity {
        // A counter row from another day, or no row at all, counts as 0. Example: stored day equal
        // to dayKey with lastNumber 41 gives 42; a different stored day gives 1.
        val last = counter()?.takeIf { it.dayKey == dayKey }?.lastNumber ?: 0
        val number = last + 1
        saveCounter(OrderCounterEntity(dayKey = dayKey, lastNumber = number))
        // The offset changes only the order's number, not the stored counter: with last 4 and
        // offset 100, the counter saves 5 and the order gets 105.
        val order = base.copy(orderNumber = number + numberOffset)
        // If this insert throws, the transaction also rolls back the counter bump above.
        insertOrder(order)
        upsertItems(items)
        return order
    }
}
