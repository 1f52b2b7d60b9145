/*
 * Describes a sale being built and derives its money figures in minor units. checkedTotal prices
 * every line, then applies the discount and tip. validationError runs its checks in a fixed order
 * and returns the first failing message. It turns exceptions from checkedTotal, estimatedCost and
 * stockUsage into messages. Exact arithmetic makes overflow throw rather than wrap.
 */
package com.talveto.pos.domain.model

/**
 * Everything needed to record a sale.
 */
data class NewOrderDraft(
    val items: List<NewOrderItemDraft>,
    val paymentMethod: PaymentMethod = PaymentMethod.DEFAULT,
    val discount: Money = Money.ZERO,
    val note: String? = null,
    /** True only after the cashier explicitly confirmed the payment was received. */
    val paymentConfirmed: Boolean = false,
    /** Whether to print this order's receipt. */
    val printReceipt: Boolean = true,
    /** Cash tendered by the customer; null means exact cash. Must be null for non-cash payments. */
    val cashTendered: Money? = null,
    val paymentReference: String? = null,
    val eventId: String? = null,
    val tip: Money = Money.ZERO,
)

fun NewOrderDraft.checkedTotal(): Money {
    var subtotalMinor = 0L
    /**
     * Each unit's price is unitPrice plus every modifier's priceDelta. For example, 450 with
     * deltas 50 and 100 gives 600, and quantity 2 adds 1200.
     */
    items.forEach { item ->
        val modifierMinor = item.modifiers.fold(item.unitPrice.value) { total, modifier ->
            Math.addExact(total, modifier.priceDelta.value)
        }
        subtotalMinor = Math.addExact(
            subtotalMinor,
            Math.multiplyExact(modifierMinor, item.quantity.toLong()),
        )
    }
    /**
     * Keeping discount within zero and subtotal means subtotal minus discount stays non-negative
     * and cannot overflow.
     */
    require(discount.value >= 0L && discount.value <= subtotalMinor) {
        "Discount must be between zero and the subtotal."
    }
    require(tip.value in 0L..1_000_000_000L) { "Invalid tip amount." }
    /**
     * Subtotal 1200, discount 200 and tip 100 give 1100.
     */
    return Money(Math.addExact(subtotalMinor - discount.value, tip.value))
}

/**
 * Non-throwing validation; returns the first error message, or null when the draft is valid.
 */
fun NewOrderDraft.validationError(): String? {
    if (items.isEmpty()) return "Cannot create an empty order."
    if (items.any { it.quantity <= 0 }) return "Item quantity must be at least 1."
    // Builds a throwaway Product from the line's own snapshot only to reuse its modifier selection
    // check.
    items.firstNotNullOfOrNull { item ->
        Product(item.productId, item.name, "cart", item.unitPrice, "", modifierGroups = item.modifierGroups)
            .selectionError(item.modifiers)
    }?.let { return it }
    val total = try {
        checkedTotal()
    } catch (e: Exception) {
        // A failed require or overflow returns the exception's own message.
        return e.message ?: "Invalid sale total."
    }
    if (items.any { (it.estimatedUnitCost?.value ?: 0L) < 0L }) return "Invalid item cost."
    // Results are discarded; this only checks that both computations finish without throwing.
    if (runCatching { estimatedCost(); stockUsage() }.isFailure) return "Order cost is too large."
    if (!paymentConfirmed) return "Confirm that payment was received before completing the sale."
    // A null cashTendered stands for exact cash, so the total is compared with itself and passes.
    if (paymentMethod == PaymentMethod.CASH && (cashTendered?.value ?: total.value) < total.value) {
        return "Cash received is less than the total."
    }
    if (paymentMethod != PaymentMethod.CASH && cashTendered != null) {
        return "Cash tendered only applies to cash payments."
    }
    if ((paymentReference?.length ?: 0) > 100) return "Payment reference must be 100 characters or fewer."
    return null
}

fun NewOrderDraft.estimatedCost(): Money? {
    // One unknown unit cost makes the whole estimate unknown, so the !! below never sees null.
    if (items.any { it.estimatedUnitCost == null }) return null
    var totalMinor = 0L
    items.forEach { item ->
        totalMinor = Math.addExact(
            totalMinor,
            Math.multiplyExact(item.estimatedUnitCost!!.value, item.quantity.toLong()),
        )
    }
    return Money(totalMinor)
}
