/*
 * Writes a new order and its side records. createOrderResult calls this inside db.withTransaction,
 * so an exception from validatePayments or any later write rolls back the order insert as well. It
 * inserts the order and its items, builds the domain Order from the stored entity, and checks its
 * payments. It then records a cash sale entry for cash payments and queues a print job when a
 * receipt was requested.
 */
package com.talveto.pos.data.repository

import com.talveto.pos.core.appJson
import com.talveto.pos.data.local.entity.OrderEntity
import com.talveto.pos.data.local.entity.PrintJobEntity
import com.talveto.pos.data.local.mapper.toEntity
import com.talveto.pos.domain.model.CashEntry
import com.talveto.pos.domain.model.CashEntryKind
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderItem
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.PosSettings
import com.talveto.pos.domain.model.RecordedPayment
import com.talveto.pos.domain.model.validatePayments

internal suspend fun OrderRepositoryImpl.createOrderInTransaction(
    base: OrderEntity,
    items: List<OrderItem>,
    numberOffset: Int,
    draft: NewOrderDraft,
    payment: RecordedPayment,
    device: PosSettings,
    total: Money,
    now: Long,
): Order {
    // The base entity arrives with orderNumber 0. The returned entity supplies the number the DAO
    // assigned from clock.dayKey() and numberOffset.
    val entity = orderDao.createOrderWithNumber(
        clock.dayKey(),
        base,
        items.map { it.toEntity() },
        numberOffset
    )
    // Status NEW and version 1 match the values already written in the base entity.
    val order = Order(
        id = entity.id,
        orderNumber = entity.orderNumber,
        createdAt = entity.createdAt,
        updatedAt = entity.updatedAt,
        status = OrderStatus.NEW,
        paymentMethod = draft.paymentMethod,
        items = items,
        discount = draft.discount,
        note = draft.note,
        version = 1L,
        payment = payment
    )
    // This check runs after the insert, so a failure here relies on the surrounding transaction to
    // undo the rows.
    order.validatePayments()
    if (payment.method == PaymentMethod.CASH) {
        // The entry id comes from the payment id, so each payment maps to one cash entry. The
        // amount is the order total, not cashTendered, so change given back never enters the cash
        // record.
        CashShiftRepository.recordLocalCash(
            db,
            device.deviceId,
            CashEntry(
                id = "payment:${payment.id}",
                kind = CashEntryKind.SALE,
                amount = total,
                recordedAt = now,
                reason = "Sale #${order.orderNumber}",
                orderId = order.id
            )
        )
    }
    if (draft.printReceipt) {
        // The job is keyed by the order id and carries the whole order serialized as JSON.
        db.printJobDao().enqueue(
            PrintJobEntity(
                id = order.id,
                orderJson = appJson.encodeToString(Order.serializer(), order),
                createdAt = now
            )
        )
    }
    return order
}
