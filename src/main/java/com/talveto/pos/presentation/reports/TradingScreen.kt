/*
 * Builds a scrolling trading report from the orders, catalog menu, sync status and downloaded
 * events exposed by TradingViewModel. Each source is collected as lifecycle-aware state, so the
 * list recomposes whenever one changes. Paid orders feed the cost warnings and per-event results.
 * Open orders feed the ingredient-quantity summary. Besides Back, the Refresh button is the one
 * control here that calls into the view model.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.OrderStatus
import java.math.BigDecimal
import java.time.Instant

@Composable
fun TradingScreen(
    onBack: () -> Unit,
    vm: TradingViewModel = hiltViewModel(),
    currency: String = shopCurrency(),
) {
    val orders by vm.orders.collectAsStateWithLifecycle()
    val menu by vm.catalog.menu.collectAsStateWithLifecycle()
    val connection by vm.sync.state.collectAsStateWithLifecycle()
    val events by vm.sync.events.collectAsStateWithLifecycle()
    // Paid means the order has a payment record; the cost and event sections read only these,
    // while the preparation section reads all orders.
    val paid = orders.filter { it.payment != null }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            TextButton(onBack) { Text("Back") }
            Text("Trading insights", style = MaterialTheme.typography.headlineMedium)
            Text("Based on orders saved on this device. Offline devices may hold additional sales. Event costs are from the latest owner sync.")
            // Keyed on vm, so the same bound reference is reused across recompositions instead of
            // a new one each time.
            val refresh = remember(vm) { vm::refresh }
            // Disabled while sync is turned off or a sync is already running.
            OutlinedButton(refresh, enabled = connection.enabled && !connection.busy) { Text("Refresh from Scoop") }
            Text(connection.lastSuccess?.let { "Last sync: ${Instant.ofEpochMilli(it)}" } ?: "No successful sync in this session.")
        }
        item {
            Text("Suggested actions", style = MaterialTheme.typography.titleLarge)
            // A paid order with no estimatedCost counts as unknown.
            val unknownCosts = paid.count { it.payment?.estimatedCost == null }
            Text(
                if (unknownCosts > 0) "$unknownCosts recorded sales have unknown recipe costs. Add recipes and option costs for future sales."
                else "All locally saved paid sales have cost estimates."
            )
            menu.products.forEach { product ->
                val cost = runCatching { product.recipe?.cost() }.getOrNull()
                // The price check avoids dividing by zero; for example, a cost of 350 on a price
                // of 500 gives 0.7, which triggers the warning.
                if (cost != null && product.price.value > 0 && cost.value.toDouble() / product.price.value >= .7) {
                    Text(
                        "${product.name}: base recipe consumes at least 70% of price. Review portions and pricing; tax, extras and overhead are excluded."
                    )
                }
            }
        }
        item {
            Text("Events", style = MaterialTheme.typography.titleLarge)
            // The filter guarantees a payment, so the later !! on payment holds inside each group.
            paid.filter { it.payment?.eventId != null }.groupBy { it.payment!!.eventId }.forEach { (id, list) ->
                val event = events.firstOrNull { it.id == id }
                // Each order contributes merchandise minus refunds, floored at zero; for example,
                // 1200 with 1500 refunded adds 0, not -300.
                val merchandise = list.sumOf { (it.merchandiseTotal.value - it.refunded.value).coerceAtLeast(0) }
                val knownCosts = list.count { it.payment!!.estimatedCost != null }
                // Without a downloaded event, the label falls back to the first eight characters
                // of the id.
                Text(
                    event?.name ?: "Event ${id?.take(8)}",
                    style = MaterialTheme.typography.titleMedium
                )
                Text("${list.size} orders · net sales ${Money(merchandise).format(currency)}")
                // A result is shown only when every order in the group has a cost and the event
                // itself is known.
                if (knownCosts == list.size && event != null) {
                    // The !! on estimatedCost holds because knownCosts equals the group size here.
                    val ingredientCost = list.sumOf { it.payment!!.estimatedCost!!.value }
                    Text(
                        "Estimated result ${Money(merchandise - ingredientCost - event.costs).format(currency)}"
                    )
                } else {
                    Text(
                        "Result incomplete: $knownCosts / ${list.size} recipe costs known; ${if (event == null) "event costs not downloaded" else "event costs available"}."
                    )
                }
            }
            Text("Create events and publish the selected trading event from the owner browser.")
        }
        item {
            Text("Open-order preparation", style = MaterialTheme.typography.titleLarge)
            val open = orders.filter {
                it.status == OrderStatus.NEW ||
                    it.status == OrderStatus.PREPARING
            }
            // Groups by name and unit together, so one ingredient recorded in two units gives two
            // lines.
            val needed = open
                .flatMap { it.payment?.stockUsage.orEmpty() }
                .groupBy { it.name to it.unit }
            val quantified = open.count { it.payment?.stockUsage.orEmpty().isNotEmpty() }
            // Complete coverage is tracked separately, because an order can have quantities
            // captured yet still lack some ingredients.
            val complete = open.count { it.payment?.stockComplete == true }
            Text(
                "${open.size} open orders; $quantified have captured quantities and $complete have complete ingredient coverage. Missing recipes and extras are excluded. Stock is deducted on upload; do not record the same usage twice."
            )
            // Entries are summed before scaling; for example, 1500 and 250 give 1750, which prints
            // as 1.75.
            needed.forEach { (item, entries) ->
                // Quantities carry three implied decimal places.
                val quantity = BigDecimal.valueOf(entries.sumOf { it.quantity }, 3)
                    .stripTrailingZeros()
                    .toPlainString()
                Text("${item.first}: $quantity ${item.second}")
            }
        }
    }
}
