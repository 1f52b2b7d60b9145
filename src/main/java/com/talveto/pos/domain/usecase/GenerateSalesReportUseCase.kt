package com.talveto.pos.domain.usecase

import com.talveto.pos.domain.model.ItemSales
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.model.PaymentBreakdown
import com.talveto.pos.domain.model.RecordedRefund
import com.talveto.pos.domain.model.SalesReport
import com.talveto.pos.domain.repository.OrderRepository

import java.math.BigInteger

import javax.inject.Inject

/**
 * Builds the sales report by totalling the orders and refunds within the period.
 *
 * A refund is split in proportion to the item amounts of the order it belongs to (Order.refunds accumulate in order of recorded time, then id).
 */
class GenerateSalesReportUseCase @Inject constructor(
    private val repository: OrderRepository
) {
    suspend operator fun invoke(startMillis: Long, endMillis: Long): SalesReport =
        aggregate(repository.getFinancialOrdersBetween(startMillis, endMillis), startMillis, endMillis)

    companion object {
        fun aggregate(orders: List<Order>, start: Long, end: Long): SalesReport {
            require(start <= end)

            // Both ends are inclusive, and the repository result is filtered again here.
            val inRange = orders.filter { it.createdAt in start..end }
            // Orders cancelled without payment are left out of the sales totals.
            val financial = inRange.filter { it.payment != null || it.status != OrderStatus.CANCELLED }

            // One order may have several refunds, so (order, refund) pairs are flattened per refund recorded within the period.
            val refundEvents = orders.flatMap { order ->
                order.refunds
                    .filter { it.recordedAt in start..end }
                    .map { order to it }
            }

            val subtotalSum = financial.sumOf { it.subtotal.value} // sum of subtotals
            val orderLevelDiscountSum = financial.sumOf { it.discount.value} // sum of discounts
            val refundSum = refundEvents.sumOf { merchandiseRefund(it.first, it.second) } // merchandise share of refunds
            val tipRefundSum = refundEvents.sumOf { it.second.amount.value - merchandiseRefund(it.first, it.second) } // refunds beyond the merchandise amount (taken from tips)

            val grossSales = Money(subtotalSum)
            val discountSum = Money(orderLevelDiscountSum)
            val refundTotal = Money(refundSum)
            val tipSum = Money(financial.sumOf { it.payment?.tip?.value ?: 0L } - tipRefundSum)

            // A method that appears only through refunds gets a count of 0 and a negative amount.
            val breakdown = financial
                .map { it.paymentMethod }
                .plus(refundEvents.map { it.first.paymentMethod })
                .distinct()
                .map { method ->
                    PaymentBreakdown(
                        method,
                        financial.count { it.paymentMethod == method },
                        Money(
                            financial.filter { it.paymentMethod == method }.sumOf { it.total.value }
                                - refundEvents.filter { it.first.paymentMethod == method }
                                .sumOf { it.second.amount.value }
                        )
                    )
                }

            // Each order's merchandiseTotal is split across its items by lineTotal, and the split
            // always sums back to that total.
            val saleItems = financial
                .flatMap { o -> allocate(o.merchandiseTotal.value, o.items.map { it.lineTotal.value}).zip(o.items, ) { rev, item -> ItemSales( item.productId, item.name, item.quantity, Money(rev)) } }

            // The refunded totals before and after this refund are each split, and the difference is recorded as negative sales per item.
            val refundItems = refundEvents.flatMap { (order, refund) ->
                val cumBefore = order.refunds
                    .sortedWith(compareBy({ it.recordedAt }, { it.id }))
                    .takeWhile { it.id != refund.id }
                    .sumOf { it.amount.value }
                // Both totals are capped at merchandiseTotal, so the item deltas for one refund
                // add up to merchandiseRefund. Quantity 0 leaves unit counts unchanged.
                val prevCum = minOf(cumBefore, order.merchandiseTotal.value)
                val prev = allocate(prevCum, order.items.map { it.lineTotal.value })
                val cumAfter = minOf(cumBefore + refund.amount.value, order.merchandiseTotal.value)
                val after = allocate(cumAfter, order.items.map { it.lineTotal.value })
                val delta = after.indices.map { i -> after[i] - prev[i] }
                delta.zip(order.items) { rev, item ->
                    ItemSales(
                        item.productId,
                        item.name,
                        0,
                        Money(-rev)
                    )
                }
            }

            // Sale rows come before refund rows, so the name is taken from a sale row when the
            // product had one in range.
            val itemBreakdown = (saleItems + refundItems)
                .groupBy { it.productId }
                .map { (pid, rows) ->
                    ItemSales(
                        pid,
                        rows.first().name,
                        rows.sumOf { it.quantity },
                        Money(rows.sumOf { it.revenue.value })
                    )
                }
                .sortedByDescending { it.revenue.value }

            // An empty financial list yields a cost of zero. Any order without a payment or
            // estimate makes the cost null.
            return SalesReport(
                start,
                end,
                financial.size,
                inRange.count { it.status == OrderStatus.CANCELLED },
                grossSales,
                discountSum,
                grossSales - discountSum - refundTotal,
                breakdown,
                itemBreakdown,
                refundTotal,
                financial.count { it.payment == null },
                if (financial.all { it.payment?.estimatedCost != null })
                    Money(financial.sumOf { it.payment!!.estimatedCost!!.value }) else null,
                financial.count { it.payment?.estimatedCost != null },
                tipSum
            )
        }

        /**
         * The share of this refund that falls within the merchandise amount (merchandiseTotal).
         * The total of earlier refunds and that total plus this refund are each capped at the merchandise amount, and the difference is returned.
         */
        private fun merchandiseRefund(order: Order, refund: RecordedRefund): Long {
            // Refunds recorded before start still count toward the earlier total. Ties on
            // recordedAt are ordered by id so every caller sees the same sequence.
            val cumBefore = order.refunds
                .sortedWith(compareBy({ it.recordedAt }, { it.id }))
                .takeWhile { it.id != refund.id }
                .sumOf { it.amount.value }
            val m = order.merchandiseTotal.value
            // With merchandise 100, 80 already refunded and 30 now, this returns 20. The other 10
            // goes to tipRefundSum and is taken from tips.
            return minOf(cumBefore + refund.amount.value, m) - minOf(cumBefore, m)
        }

        /** Splits amount into whole shares in proportion to weights, cumulatively. The shares sum to amount (all 0 when the weights sum to 0). */
        private fun allocate(amount: Long, weights: List<Long>): List<Long> {
            // Sums and products use BigInteger so that amount times the running weight cannot
            // overflow Long.
            val weightTotal = weights.fold(BigInteger.ZERO) { acc, weight -> acc + BigInteger.valueOf(weight) }
            // An empty or all-zero weight list would divide by zero, so every share becomes 0 and
            // amount is dropped.
            if (weightTotal.signum() == 0) return weights.map { 0L }
            var cum = BigInteger.ZERO
            var prev = 0L
            return weights.map { weight ->
                cum += BigInteger.valueOf(weight)
                // Multiplying before dividing keeps rounding cumulative, so the last allot equals
                // amount exactly. For example, 10 over weights [1,1,1] gives cumulative 3, 6, 10
                // and shares 3, 3, 4.
                val allot = (BigInteger.valueOf(amount) * cum / weightTotal).toLong()
                (allot - prev).also { prev = allot }
            }
        }
    }
}
