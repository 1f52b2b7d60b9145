/*
 * Turns an order id into a scannable collection ticket and back, and decides whether an order may
 * be handed out. encode only accepts UUID-shaped ids. decode returns the order id, or null for
 * input it does not recognise. eligibility then gives either a refusal message or null.
 */
package com.talveto.pos.domain.model

import java.net.URI

object CollectionTicket {
    private const val PREFIX = "POS-COLLECT:1:"
    private val idPattern =
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    fun encode(order: Order): String {
        require(idPattern.matches(order.id))
        return PREFIX + order.id
    }

    // Accepts either the prefixed ticket or an https receipt link carrying the order id as fragment.
    fun decode(raw: String): String? {
        val value = raw.trim()
        if (value.startsWith(PREFIX))
            return value.removePrefix(PREFIX).takeIf(idPattern::matches)
        // Text that cannot be parsed as a URI yields null instead of throwing.
        return runCatching { URI(value) }.getOrNull()?.let { uri ->
            uri.fragment?.takeIf {
                uri.scheme == "https" && (uri.path ?: "").matches(Regex("/r/[a-f0-9]{64}"))
                    && idPattern.matches(it)
            }
        }
    }

    /**
     * Checks run in order, so a collected order reports that before any payment or refund issue.
     */
    fun eligibility(order: Order): String? = when {
        order.status == OrderStatus.COLLECTED -> "Already collected. Do not hand out this order again."
        order.status == OrderStatus.CANCELLED -> "This order was cancelled."
        order.status != OrderStatus.READY -> "This order is not ready yet."
        order.payment == null -> "Legacy payment is unconfirmed. Check the original receipt manually."
        order.refunded.value > 0L -> "This order has a refund. Review the items and use the kitchen's manual collection action."
        else -> null
    }
}
