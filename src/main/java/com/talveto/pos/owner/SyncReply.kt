package com.talveto.pos.owner

import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Order
import kotlinx.serialization.Serializable

/**
 * Reply to a device sync. Every field is optional on the wire and falls back to its default
 * when absent.
 *
 * [revision] is a counter and [transfer] an optional menu snapshot. [profile] holds the business
 * profile and [plan] the business plan. [orders] are orders for the device, and [nextOrderId]
 * is the id they continue from. [rejectedOrderIds] lists rejected order ids. [state] and [url]
 * are optional status text and link, and [order] is an optional single order. [events] holds
 * trading events.
 */
@Serializable
data class SyncReply(
    val onboardingComplete: Boolean = false,
    val plan: BusinessPlan? = null,
    val revision: Int = 0,
    val transfer: MenuTransfer? = null,
    val profile: BusinessProfile? = null,
    val rejectedOrderIds: List<String> = emptyList(),
    val orders: List<Order> = emptyList(),
    val nextOrderId: String? = null,
    val state: String? = null,
    val url: String? = null,
    val order: Order? = null,
    val qrEnabled: Boolean = false,
    val events: List<TradingEvent> = emptyList(),
)
