/*
 * Converts orders and their line items between storage entities and domain models, in both
 * directions. Money is stored as cents, enums by name, and nested values such as modifiers,
 * payment and refunds as JSON text through the shared appJson. Reading starts from an
 * OrderWithItems and maps each item, while writing an Order yields only the order row, so its
 * items have to be written separately through OrderItem.toEntity.
 */
package com.talveto.pos.data.local.mapper

import com.talveto.pos.core.appJson
import com.talveto.pos.data.local.entity.OrderEntity
import com.talveto.pos.data.local.entity.OrderItemEntity
import com.talveto.pos.data.local.entity.OrderWithItems
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderItem
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.RecordedPayment
import com.talveto.pos.domain.model.RecordedRefund
import com.talveto.pos.domain.model.SelectedModifier
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * One serializer instance is built once and shared by both modifier conversions.
 */
private val modifierListSerializer: KSerializer<List<SelectedModifier>> =
    ListSerializer(SelectedModifier.serializer())

internal fun List<SelectedModifier>.toJson(): String =
    appJson.encodeToString(modifierListSerializer, this)

/**
 * Blank text becomes an empty list instead of a decode error, but any other text that is not valid
 * JSON makes decodeFromString throw.
 */
internal fun String.toModifierList(): List<SelectedModifier> =
    if (isBlank()) emptyList() else appJson.decodeFromString(modifierListSerializer, this)

fun OrderItemEntity.toDomain(): OrderItem = OrderItem(
    id = id,
    orderId = orderId,
    productId = productId,
    name = name,
    quantity = quantity,
    unitPrice = Money(unitPriceCents),
    modifiers = modifiersJson.toModifierList(),
)

fun OrderItem.toEntity(): OrderItemEntity = OrderItemEntity(
    id = id,
    orderId = orderId,
    productId = productId,
    name = name,
    quantity = quantity,
    unitPriceCents = unitPrice.value,
    modifiersJson = modifiers.toJson(),
)

/**
 * valueOf throws for a stored name that matches no constant, so renaming an enum constant breaks
 * reading older rows. Unlike modifiers, refundsJson is decoded without a blank check and must hold
 * a JSON array, such as [] for no refunds.
 */
fun OrderWithItems.toDomain(): Order = Order(
    id = order.id,
    orderNumber = order.orderNumber,
    createdAt = order.createdAt,
    updatedAt = order.updatedAt,
    status = OrderStatus.valueOf(order.status),
    paymentMethod = PaymentMethod.valueOf(order.paymentMethod),
    items = items.map { it.toDomain() },
    discount = Money(order.discountCents),
    note = order.note,
    version = order.version,
    payment = order.paymentJson?.let { appJson.decodeFromString(RecordedPayment.serializer(), it) },
    refunds = appJson.decodeFromString(
        ListSerializer(RecordedRefund.serializer()),
        order.refundsJson,
    ),
)

/**
 * Items are not carried into the entity. The status and payment method names written here are the
 * ones valueOf must find when reading.
 */
fun Order.toEntity(): OrderEntity = OrderEntity(
    id = id,
    orderNumber = orderNumber,
    createdAt = createdAt,
    updatedAt = updatedAt,
    status = status.name,
    paymentMethod = paymentMethod.name,
    discountCents = discount.value,
    note = note,
    version = version,
    paymentJson = payment?.let { appJson.encodeToString(RecordedPayment.serializer(), it) },
    refundsJson = appJson.encodeToString(ListSerializer(RecordedRefund.serializer()), refunds),
)
