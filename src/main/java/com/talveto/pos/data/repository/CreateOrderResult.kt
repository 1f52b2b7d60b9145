/*
 * Creates an order from a draft and reports the outcome as an AppResult instead of throwing. Draft
 * validation errors return before anything is written. Otherwise it makes sure the device has an
 * id, builds the payment, items and base entity, and hands them to createOrderInTransaction inside
 * one Room transaction. Any exception from the settings update onward is returned as an Unexpected
 * failure.
 */
package com.talveto.pos.data.repository

import androidx.room.withTransaction
import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.appJson
import com.talveto.pos.data.local.entity.OrderEntity
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderItem
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.RecordedPayment
import com.talveto.pos.domain.model.checkedTotal
import com.talveto.pos.domain.model.estimatedCost
import com.talveto.pos.domain.model.stockUsage
import com.talveto.pos.domain.model.validationError
import java.util.UUID

internal suspend fun OrderRepositoryImpl.createOrderResult(draft: NewOrderDraft): AppResult<Order> {
    draft.validationError()?.let { return AppResult.Failure(AppError.Validation(it)) }
    return runCatching {
        // A blank device id is replaced with a random UUID. Later calls keep it because it is no
        // longer blank, and the current() read that follows sees it.
        settings.update { if (it.deviceId.isBlank()) it.copy(deviceId = UUID.randomUUID().toString()) else it }
        val device = settings.current()
        val now = clock.now()
        val orderId = UUID.randomUUID().toString()
        val total = draft.checkedTotal()
        // Cash payments with no tender default to the exact total, and non-cash payments store
        // null. A blank reference becomes null. stockComplete is true only if every item has stock
        // usage and no modifiers, and it is also true for an empty item list. The receipt token is
        // two hyphen-free UUIDs, which gives 64 hex characters.
        val payment = RecordedPayment(
            id = UUID.randomUUID().toString(),
            amount = total,
            method = draft.paymentMethod,
            recordedAt = now,
            deviceId = device.deviceId,
            cashTendered = if (draft.paymentMethod == PaymentMethod.CASH) draft.cashTendered ?: total else null,
            reference = draft.paymentReference?.trim()?.takeIf { it.isNotBlank() },
            estimatedCost = draft.estimatedCost(),
            stockUsage = draft.stockUsage(),
            stockComplete = draft.items.all { it.stockUsage != null && it.modifiers.isEmpty() },
            eventId = draft.eventId,
            kitchenRoutes = draft.items.mapNotNull { it.kitchenRoute }.distinct(),
            receiptToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""),
            tip = draft.tip
        )
        // Each item gets a fresh id and is tied to the new order id.
        val items = draft.items.map {
            OrderItem(
                id = UUID.randomUUID().toString(),
                orderId = orderId,
                productId = it.productId,
                name = it.name,
                quantity = it.quantity,
                unitPrice = it.unitPrice,
                modifiers = it.modifiers
            )
        }
        // orderNumber 0 is a placeholder that the DAO replaces. The status string matches
        // OrderStatus.NEW, which createOrderInTransaction uses.
        val base = OrderEntity(
            id = orderId,
            orderNumber = 0,
            createdAt = now,
            updatedAt = now,
            status = "NEW",
            paymentMethod = draft.paymentMethod.name,
            discountCents = draft.discount.value,
            note = draft.note,
            version = 1,
            paymentJson = appJson.encodeToString(RecordedPayment.serializer(), payment)
        )
        // Kitchen clients number their orders from a separate range.
        val numberOffset = if (device.role == DeviceRole.KITCHEN_CLIENT) 10_000 else 0
        // The order, items, cash entry and print job either all commit or none do.
        val order = db.withTransaction {
            createOrderInTransaction(base, items, numberOffset, draft, payment, device, total, now)
        }
        AppResult.Success(order)
    }.getOrElse {
        // The message falls back to the exception class name, then to "error" when the class has
        // no simple name.
        AppResult.Failure(AppError.Unexpected(it.message ?: it::class.simpleName ?: "error", it))
    }
}
