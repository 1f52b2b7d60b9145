/*
 * Collects today's KitchenPerformance from a Hilt-provided view model and lays it out as a
 * connection row, a wrapping grid of metric cards and a per-station list. Connection state, server
 * name and the sync and reconnect actions come from the caller, not the model. Figures the model
 * leaves null show as a dash.
 */
package com.talveto.pos.presentation.kitchen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.presentation.components.StatusChip

/**
 * Today's figures for the kitchen. Without a link to the sales tablet the figures only cover the
 * orders this tablet already has, so sync and reconnect are offered.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KitchenPerformanceScreen(
    onBack: () -> Unit,
    onSync: () -> Unit,
    onReconnect: () -> Unit,
    peerConnected: Boolean,
    serverName: String,
    model: KitchenPerformanceViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection stops while the screen is below STARTED. Until the first list
    // arrives, p is the default KitchenPerformance, so every count reads 0.
    val p by model.performance.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
            TextButton(onClick = onBack) { Text("← Live board") }
            if (peerConnected) {
                // A blank server name shows plain Connected, with no trailing separator.
                StatusChip(if (serverName.isBlank()) "Connected" else "Connected · $serverName", MaterialTheme.colorScheme.secondary)
            } else {
                StatusChip("Not connected: figures cover this tablet only", MaterialTheme.colorScheme.error)
                IconButton(onClick = onSync) { Icon(KitchenSyncIcon(), "Sync") }
                OutlinedButton(onClick = onReconnect, shape = MaterialTheme.shapes.small) { KitchenReconnectLabel() }
            }
        }
        Text("Today", style = MaterialTheme.typography.headlineMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Orders counts only non-cancelled orders created today, and Still open counts those
            // whose status is active.
            Metric("Orders", "${p.orders}")
            Metric("Still open", "${p.open}")
            Metric("Handed over", "${p.collected}")
            // Cancelled is today's total minus the non-cancelled orders.
            Metric("Cancelled", "${p.cancelled}")
            // Null until an order is collected today; a mean of 6.6 minutes rounds to 7 and shows
            // as 7 min.
            Metric("Order to handover", p.averageMinutes?.let { "$it min" } ?: "—")
            Metric("Within target", p.onTargetPercent?.let { "$it%" } ?: "—")
            // %02d pads to two digits, so hour 9 shows as 09:00.
            Metric("Busiest hour", p.busiestHour?.let { "%02d:00".format(it) } ?: "—")
        }
        // The station heading is left out when no item was ordered in a non-cancelled order today.
        if (p.stations.isNotEmpty()) {
            Text("Items by station", style = MaterialTheme.typography.titleLarge)
            // Each pair is a station name and its unit total, already sorted busiest first by the
            // model.
            p.stations.forEach { (station, units) -> Text("$station: $units") }
        }
    }
}

/**
 * A fixed 170 dp width gives every card the same size, so the FlowRow wraps them onto new lines as
 * width runs out.
 */
@Composable
private fun Metric(label: String, value: String) {
    Card(Modifier.width(170.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
            Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
    }
}
