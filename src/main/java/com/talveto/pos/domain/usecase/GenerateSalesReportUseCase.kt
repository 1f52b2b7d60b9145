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
 * 기간 안의 주문과 환불을 집계해 매출 보고서를 만든다.
 *
 * 환불은 그 환불이 귀속된 원 주문의 품목 금액 비율을 따라 분배된다(Order.refunds를 기록 시각·id 순으로 누적).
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
            // 결제 없이 취소된 주문은 매출 집계에서 제외한다.
            val financial = inRange.filter { it.payment != null || it.status != OrderStatus.CANCELLED }

            // 한 주문에 환불이 여럿일 수 있어 (주문·환불) 쌍을 '구간 안에서 기록된 환불' 단위로 평탄화한다.
            val refundEvents = orders.flatMap { order ->
                order.refunds
                    .filter { it.recordedAt in start..end }
                    .map { order to it }
            }

            val orderDiscountSum = financial.sumOf { it.subtotal.value} // 소계 합
            val orderLevelDiscountSum = financial.sumOf { it.discount.value} // 할인 합
            val refundSum = refundEvents.sumOf { merchandiseRefund(it.first, it.second) } // 환불 중 상품 금액 몫
            val returnSum = refundEvents.sumOf { it.second.amount.value - merchandiseRefund(it.first, it.second) } // 상품 금액을 넘는 환불분(팁에서 차감)

            val grossSales = Money(orderDiscountSum)
            val discountSum = Money(orderLevelDiscountSum)
            val refundTotal = Money(refundSum)
            val tipSum = Money(financial.sumOf { it.payment?.tip?.value ?: 0L } - returnSum)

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
            val engineItems = financial
                .flatMap { o -> allocate(o.merchandiseTotal.value, o.items.map { it.lineTotal.value}).zip(o.items, ) { rev, item -> ItemSales( item.productId, item.name, item.quantity, Money(rev)) } }

            // 환불 전후 누적 환불액을 각각 분배해 그 차이를 품목별 음수 매출로 기록한다.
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
            val itemBreakdown = (engineItems + refundItems)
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
         * 이번 환불 중 상품 금액(merchandiseTotal) 범위에 드는 몫.
         * 이전 환불 누적분과 이번 환불을 더한 누적분을 각각 상품 금액으로 제한한 뒤 그 차이를 돌려준다.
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
            // goes to returnSum and is taken from tips.
            return minOf(cumBefore + refund.amount.value, m) - minOf(cumBefore, m)
        }

        /** amount를 weights 비율로 누적 정수분할한다. 결과의 합은 amount와 같다(가중치 합이 0이면 모두 0). */
        private fun allocate(amount: Long, weights: List<Long>): List<Long> {
            // Sums and products use BigInteger so that amount times the running weight cannot
            // overflow Long.
            val winst = weights.fold(BigInteger.ZERO) { acc, i -> acc + BigInteger.valueOf(i) }
            // An empty or all-zero weight list would divide by zero, so every share becomes 0 and
            // amount is dropped.
            if (winst.signum() == 0) return weights.map { 0L }
            var cum = BigInteger.ZERO
            var prev = 0L
            return weights.map { i ->
                cum += BigInteger.valueOf(i)
                // Multiplying before dividing keeps rounding cumulative, so the last allot equals
                // amount exactly. For example, 10 over weights [1,1,1] gives cumulative 3, 6, 10
                // and shares 3, 3, 4.
                val allot = (BigInteger.valueOf(amount) * cum / winst).toLong()
                (allot - prev).also { prev = allot }
            }
        }
    }
}
