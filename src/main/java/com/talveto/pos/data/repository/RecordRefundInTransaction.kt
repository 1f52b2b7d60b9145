/*
 * Records a refund against a stored order's payment and returns the updated order. A retry with a
 * known refund id returns the stored order as it is. The order is first loaded and checked: it
 * must have payment details, the device must match, and the amount must fit what remains
 * refundable. The new refund gets a timestamp that never runs backwards, the order's version is
 * bumped, and the order is validated and saved. For cash payments only, a matching local cash
 * entry is also written.
 */
package com.talveto.pos.data.repository

import com.talveto.pos.data.local.mapper.toDomain
import com.talveto.pos.data.local.mapper.toEntity
import com.talveto.pos.domain.model.CashEntry
import com.talveto.pos.domain.model.CashEntryKind
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.RecordedRefund
import com.talveto.pos.domain.model.validatePayments

internal suspend fun recordRefundInTransaction(
    impl: OrderRepositoryImpl,
    orderId: String,
    device: String,
    amount: Money,
    reason: String,
    reference: String?,
    refundId: String,
): Order {
    impl.access.requireOwner()
    val order = impl.orderDao.getOrder(orderId)?.toDomain()
        ?: error("Order not found.")
    val payment = order.payment
        ?: error("Legacy payment details are unknown. Reconcile this order separately.")
    // A blank device is rejected even if the stored payment's deviceId were blank too.
    require(device.isNotBlank() && payment.deviceId == device) {
        "Record this refund on the device that took the payment."
    }
    // A retried request with the same refund id is accepted only if it matches the stored record.
    val existing = order.refunds.firstOrNull { it.id == refundId }
    // Returning early writes nothing, so a replay never bumps the version or adds a second cash
    // entry.
    if (existing != null) {
        require(
            existing.amount == amount && existing.reason == reason.trim() &&
                existing.reference == reference?.trim()?.takeIf(String::isNotBlank)
        ) { "Refund request conflicts with an existing record." }
        return order
    }
    // With 500 refundable, an amount of 500 passes, while 0 or 501 fails.
    require(amount.value > 0 && amount <= order.refundable) {
        "Refund must be above zero and no more than the remaining payment."
    }
    // If the clock reads earlier than the order's updatedAt or the payment time, the later of
    // those is used instead.
    val now = impl.clock.now().coerceAtLeast(order.updatedAt).coerceAtLeast(payment.recordedAt)
    val refund = RecordedRefund(
        id = refundId,
        amount = amount,
        recordedAt = now,
        deviceId = device,
        reason = reason.trim(),
        reference = reference?.trim()?.takeIf(String::isNotBlank),
    )
    val updated = order.copy(
        refunds = (order.refunds + refund).sortedBy { it.recordedAt },
        updatedAt = now,
        version = order.version + 1,
    )
    // The check runs before the upsert, so a failing check leaves the stored order untouched.
    updated.validatePayments()
    impl.orderDao.upsertOrder(updated.toEntity())
    // The cash entry id is derived from the refund id, and its reason is cut to 300 characters.
    if (payment.method == PaymentMethod.CASH) CashShiftRepository.recordLocalCash(
        impl.db,
        device,
        CashEntry(
            id = "refund:${refund.id}", kind = CashEntryKind.REFUND, amount = amount,
            recordedAt = now, reason = "Refund #${order.orderNumber}: ${refund.reason}".take(300),
            orderId = order.id,
        ),
    )
    return updated
}
