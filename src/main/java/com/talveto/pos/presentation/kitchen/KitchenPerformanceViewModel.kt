package com.talveto.pos.presentation.kitchen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.usecase.ObserveRecentOrdersUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Today's kitchen figures, from the orders saved on this tablet. */
data class KitchenPerformance(
    val orders: Int = 0,
    val open: Int = 0,
    val collected: Int = 0,
    val cancelled: Int = 0,
    /** Mean minutes from order to handover over collected orders; null before the first one. */
    val averageMinutes: Int? = null,
    /** Share of collected orders handed over within their preparation target, in percent. */
    val onTargetPercent: Int? = null,
    /** Units ordered per kitchen station, busiest first; cancelled orders are left out. */
    val stations: List<Pair<String, Int>> = emptyList(),
    /** Hour of day (0-23) with the most orders. */
    val busiestHour: Int? = null,
)

@HiltViewModel
class KitchenPerformanceViewModel @Inject constructor(
    observeRecent: ObserveRecentOrdersUseCase,
) : ViewModel() {
    // The same window as the kitchen's history: the latest 200 orders, today's only.
    val performance: StateFlow<KitchenPerformance> = observeRecent(200)
        .map { list -> kitchenPerformance(list, startOfToday()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), KitchenPerformance())
}

/**
 * A collected order's time runs from createdAt to its last update, the handover. Its target is the
 * longest of its routes' targets, 10 minutes without routes, as on the live board.
 */
internal fun kitchenPerformance(all: List<Order>, startOfDay: Long): KitchenPerformance {
    val today = all.filter { it.createdAt >= startOfDay }
    val sold = today.filter { it.status != OrderStatus.CANCELLED }
    val collected = today.filter { it.status == OrderStatus.COLLECTED }
    val minutes = collected.map { (it.updatedAt - it.createdAt).coerceAtLeast(0) / 60_000.0 }
    val onTarget = collected.count { o ->
        val target = o.payment?.kitchenRoutes?.maxOfOrNull { it.targetMinutes } ?: 10
        o.updatedAt - o.createdAt <= target * 60_000L
    }
    val stations = sold.flatMap { o ->
        o.items.map { item -> (o.payment?.kitchenRoutes?.firstOrNull { it.productId == item.productId }?.station ?: "Kitchen") to item.quantity }
    }.groupBy({ it.first }, { it.second }).map { (station, units) -> station to units.sum() }.sortedByDescending { it.second }
    val hour = Calendar.getInstance()
    val busiest = sold.groupingBy { hour.apply { timeInMillis = it.createdAt }.get(Calendar.HOUR_OF_DAY) }.eachCount().maxByOrNull { it.value }?.key
    return KitchenPerformance(
        orders = sold.size,
        open = sold.count { it.status.isActive },
        collected = collected.size,
        cancelled = today.size - sold.size,
        averageMinutes = if (minutes.isEmpty()) null else Math.round(minutes.average()).toInt(),
        onTargetPercent = if (collected.isEmpty()) null else onTarget * 100 / collected.size,
        stations = stations,
        busiestHour = busiest,
    )
}
