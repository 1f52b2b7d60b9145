package com.talveto.pos.domain.model

/**
 * Aggregated sales figures for a time window.
 */
data class SalesReport(
    val startMillis: Long,
    val endMillis: Long,
    val orderCount: Int,
    val cancelledCount: Int,
    val grossSales: Money,
    val discountTotal: Money,
    val netSales: Money,
    val payments: List<PaymentBreakdown>,
    val items: List<ItemSales>,
    /** Money returned to customers on refunds issued inside the window. */
    val refundTotal: Money = Money.ZERO,
    /** Completed orders that could not be costed. */
    val legacyOrderCount: Int = 0,
    /**
     * Estimated food cost for the costed orders, or null when it is not known.
     */
    val estimatedFoodCost: Money? = null,
    /** Number of completed orders that contributed to [estimatedFoodCost]. */
    val costedOrderCount: Int = 0,
    /** Tips collected in the window. */
    val tips: Money = Money.ZERO,
) {
    /**
     * Zero orders yields zero rather than dividing by zero. Division truncates toward zero, e.g.
     * 1000 gross minus 0 discount over 3 orders gives 333 minor units.
     */
    val averageOrderValue: Money
        get() = if (orderCount == 0) Money.ZERO else Money((grossSales - discountTotal).value / orderCount)

    /**
     * Counts units sold, not distinct items; an empty list gives 0.
     */
    val itemsSoldCount: Int get() = items.sumOf { it.quantity }

    companion object {
        /**
         * Food cost stays null so an empty window reads as unknown cost, not zero cost.
         */
        fun empty(startMillis: Long, endMillis: Long) = SalesReport(
            startMillis = startMillis,
            endMillis = endMillis,
            orderCount = 0,
            cancelledCount = 0,
            grossSales = Money.ZERO,
            discountTotal = Money.ZERO,
            netSales = Money.ZERO,
            payments = emptyList(),
            items = emptyList(),
            refundTotal = Money.ZERO,
            legacyOrderCount = 0,
            estimatedFoodCost = null,
            costedOrderCount = 0,
            tips = Money.ZERO,
        )
    }
}
