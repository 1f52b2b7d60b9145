/*
 * Defines the messages POS peers exchange as one sealed hierarchy for kotlinx.serialization, so a
 * message of any subclass can be encoded and decoded through the PosMessage base type. Each
 * subclass carries its own payload, from order lists and a menu transfer to status proposals. Ack
 * and ErrorMessage carry message-id strings of the same kind held by ReplicaBatch, OrderUpserted
 * and ProposeStatusChange.
 */
package com.talveto.pos.network.protocol

import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire model for the POS peer protocol.
 */
@Serializable
sealed class PosMessage {

    /**
     * Each SerialName string is the type tag written on the wire, so a Kotlin class can be renamed
     * freely, but changing a tag stops peers that still send the old one from being decoded.
     */
    @Serializable @SerialName("hello")
    data class Hello(
        val clientId: String,
        val role: String,
        val protocolVersion: Int = 8,
        /** Session token; empty by default. */
        val token: String = "",
        val business: BusinessLink = BusinessLink(),
    ) : PosMessage()

    @Serializable @SerialName("welcome")
    data class Welcome(
        val serverId: String,
        val businessName: String,
        val protocolVersion: Int = 8,
        val business: BusinessLink = BusinessLink(),
    ) : PosMessage()

    @Serializable @SerialName("ping")
    data class Ping(val timestamp: Long) : PosMessage()

    @Serializable @SerialName("pong")
    data class Pong(val timestamp: Long) : PosMessage()

    @Serializable @SerialName("sync_request")
    data class SyncRequest(
        val sinceVersion: Long? = null,
        val afterId: String = "",
    ) : PosMessage()

    @Serializable @SerialName("snapshot")
    data class Snapshot(
        val orders: List<Order>,
        val nextAfterId: String? = null,
    ) : PosMessage()

    @Serializable @SerialName("replica_batch")
    data class ReplicaBatch(
        val messageId: String,
        val orders: List<Order>,
    ) : PosMessage()

    @Serializable @SerialName("order_upserted")
    data class OrderUpserted(
        val messageId: String,
        val order: Order,
    ) : PosMessage()

    @Serializable @SerialName("menu_snapshot")
    data class MenuSnapshot(
        val transfer: MenuTransfer,
        val businessName: String? = null,
        val currencySymbol: String? = null,
        val collectionMessage: String? = null,
        val businessLogo: String? = null,
    ) : PosMessage()

    @Serializable @SerialName("propose_status")
    data class ProposeStatusChange(
        val messageId: String,
        val orderId: String,
        val target: OrderStatus,
    ) : PosMessage()

    @Serializable @SerialName("ack")
    data class Ack(val messageId: String) : PosMessage()

    @Serializable @SerialName("error")
    data class ErrorMessage(
        val code: String,
        val detail: String,
        val relatedMessageId: String? = null,
    ) : PosMessage()
}
