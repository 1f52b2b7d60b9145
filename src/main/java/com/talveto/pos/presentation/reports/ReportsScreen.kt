/*
 * Builds the sales report screen, which shows the view model's report for a date range and lets
 * the user change that range. Range changes arrive from preset chips or from two date-picker
 * dialogs. All of them go through chooseRange, which sends free users to onPlans when the chosen
 * start is earlier than the free window, and otherwise calls vm.setRange. The view model's ui
 * state supplies the range, report, currency symbol and message. ReportsScreenBody lays out the
 * header, range controls, print and CSV actions and the report cards.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.domain.model.ItemSales
import com.talveto.pos.domain.model.PaymentBreakdown
import com.talveto.pos.domain.model.SalesReport
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The formatter uses the device zone, so the start-of-day ZonedDateTime values built in the same
 * zone print as the same calendar day.
 */
internal val displayDate = DateTimeFormatter.ofPattern("dd MMM yyyy").withZone(ZoneId.systemDefault())

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(
    onBack: () -> Unit,
    onTrading: () -> Unit = {},
    pro: Boolean = false,
    onPlans: () -> Unit = {},
    vm: ReportsViewModel = hiltViewModel(),
) {
    // Every change to the view model's state recomposes the screen, which refreshes the chips,
    // labels, cards and message together.
    val state = vm.ui.collectAsStateWithLifecycle()
    val ui by state
    // Free plan covers the last 7 days, counted from the start of the earliest day.
    val freeStart = LocalDate.now().minusDays(6).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // This effect is keyed only on pro, so it runs on first composition and whenever the plan flag
    // flips, not when the range changes. It reads ui as of that moment.
    LaunchedEffect(pro) {
        // A free user whose stored range starts before the window is clamped to the window, from
        // freeStart up to the current instant. For example, if today is day 10, freeStart is local
        // midnight of day 4.
        if (!pro && ui.startMillis < freeStart) {
            vm.setRange(freeStart, System.currentTimeMillis())
        }
    }
    // Range bounds are shown as dates in the device's zone.
    val zone = ZoneId.systemDefault()
    // Both bounds are keyed on their millis, so the conversion to a local date reruns only when
    // that bound changes. Each bound maps to its own calendar day in the device zone.
    val fromDate = remember(ui.startMillis) { Instant.ofEpochMilli(ui.startMillis).atZone(zone).toLocalDate() }
    val toDate = remember(ui.endMillis) { Instant.ofEpochMilli(ui.endMillis).atZone(zone).toLocalDate() }
    // These flags open the From and To dialogs. They are cleared by OK, Cancel or an outside
    // dismiss.
    val showFromState = remember { mutableStateOf(false) }
    val showToState = remember { mutableStateOf(false) }
    var showFrom by showFromState
    var showTo by showToState

    Surface(color = MaterialTheme.colorScheme.background) {
        ReportsScreenBody(
            state, vm, ui.currencySymbol, pro, fromDate, toDate, showFromState, showToState, zone, freeStart,
            onPlans = onPlans, onBack = onBack, onTrading = onTrading,
        )
    }

    if (showFrom) {
        // The picker starts on the current start day, converted by ReportRange for the picker's
        // millis.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = ReportRange.utcMillisFromLocalDate(fromDate))
        DatePickerDialog(
            onDismissRequest = { showFrom = false },
            confirmButton = { FromDateConfirmButton(pickerState, toDate, pro, freeStart, onPlans, vm, showFromState) },
            dismissButton = { TextButton(onClick = { showFrom = false }) { Text("Cancel") } },
        ) { DatePicker(state = pickerState) }
    }
    // This dialog mirrors the From dialog, but the end is what the user picked.
    if (showTo) {
        // The picker starts on the current end day.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = ReportRange.utcMillisFromLocalDate(toDate))
        DatePickerDialog(
            onDismissRequest = { showTo = false },
            confirmButton = {
                TextButton(onClick = {
                    // An end date before the current start also becomes the start.
                    val end = pickerState.selectedDateMillis?.let(ReportRange::localDateFromUtcMillis)
                    val start = fromDate.takeIf { end == null || !end.isBefore(it) } ?: end
                    if (start != null && end != null) {
                        // With start on day 10, picking day 8 gives day 8 to day 8. Picking day 12
                        // gives day 10 to day 12. When nothing is selected, end is null, no range
                        // is set and the dialog just closes.
                        val (fromMillis, toMillis) = ReportRange.bounds(start, end)
                        chooseRange(pro = pro, freeStart = freeStart, onPlans = onPlans, vm = vm, fromMillis = fromMillis, toMillis = toMillis)
                    }
                    showTo = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showTo = false }) { Text("Cancel") } },
        ) { DatePicker(state = pickerState) }
    }
}

/**
 * This is the plan gate shared by the chips and both dialogs. Only the start bound is checked
 * against freeStart.
 */
internal fun chooseRange(
    pro: Boolean,
    freeStart: Long,
    onPlans: () -> Unit,
    vm: ReportsViewModel,
    fromMillis: Long,
    toMillis: Long,
) {
    // A free user who asks for an earlier start is sent to onPlans, and the current range is left
    // unchanged.
    if (!pro && fromMillis < freeStart) {
        onPlans()
    } else {
        vm.setRange(fromMillis, toMillis)
    }
}

@Composable
internal fun RangeSelector(
    fromMillis: Long,
    toMillis: Long,
    fromLabel: String,
    toLabel: String,
    onRangeSelected: (Pair<Long, Long>) -> Unit,
    onFromClick: () -> Unit,
    onToClick: () -> Unit,
) {
    // The four presets are rebuilt on every composition of this selector, so they follow the
    // current day.
    val today = ReportRange.today()
    val yesterday = ReportRange.yesterday()
    val last7Days = ReportRange.last7Days()
    val thisMonth = ReportRange.thisMonth()
    // A chip shows as selected only when both millis equal that preset's pair exactly. A custom
    // range that covers the same days but has other bounds highlights nothing.
    val selected = fromMillis to toMillis
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PresetChip("Today", selected == today, onClick = { onRangeSelected(today) })
            PresetChip("Yesterday", selected == yesterday, onClick = { onRangeSelected(yesterday) })
            PresetChip("Last 7 days", selected == last7Days, onClick = { onRangeSelected(last7Days) })
            PresetChip("This month", selected == thisMonth, onClick = { onRangeSelected(thisMonth) })
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two buttons split the row evenly and only open the dialogs. The date change
            // itself happens in the dialogs' OK handlers.
            OutlinedButton(onClick = onFromClick, modifier = Modifier.weight(1f)) { Text("From: $fromLabel") }
            OutlinedButton(onClick = onToClick, modifier = Modifier.weight(1f)) { Text("To: $toLabel") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PresetChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

@Composable
internal fun SummaryCard(report: SalesReport, currency: String, pro: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows appear in a fixed order. The lines about discounts, legacy orders, costs and
            // cancellations show only when their condition holds.
            StatRow("Orders", report.orderCount.toString())
            StatRow("Items sold", report.itemsSoldCount.toString())
            StatRow("Gross sales", report.grossSales.format(currency))
            // The discount row is hidden at zero, and the minus sign is added as text in front of
            // the formatted positive amount.
            if (report.discountTotal.value > 0) StatRow("Discounts", "-" + report.discountTotal.format(currency))
            StatRow("Refunds in this period", report.refundTotal.format(currency))
            if (report.legacyOrderCount > 0) {
                // This note appears only when the report counts legacy orders, and it gives their
                // number.
                Text("Includes ${report.legacyOrderCount} legacy orders without confirmed payment details.")
            }
            Text("Item revenue allocates discounts and refunds proportionally. These figures are not profit.")
            StatRow("Net sales", report.netSales.format(currency), bold = true)
            StatRow("Tips (separate from sales)", report.tips.format(currency))
            // Cost figures are shown to pro users only.
            if (pro) {
                // Coverage reads as costed orders out of all orders in the range, for example 8/10
                // orders.
                StatRow("Recipe cost coverage", "${report.costedOrderCount}/${report.orderCount} orders")
                val estimatedFoodCost = report.estimatedFoodCost
                // A null estimate means no cost can be given, so a hint replaces both cost rows.
                if (estimatedFoodCost == null) {
                    Text("Cost estimate unavailable: complete recipes and option costs for future sales.")
                } else {
                    StatRow("Estimated food / packaging cost", estimatedFoodCost.format(currency))
                    // This subtracts the estimate from net sales using the money type's minus
                    // operator. For example, net 100.00 with a cost of 35.00 shows 65.00.
                    StatRow("Sales less estimated recipe cost", (report.netSales - estimatedFoodCost).format(currency))
                    Text("Before tax, staff, rent, fees and other expenses. Food costs are not reversed on refunds.")
                }
            }
            StatRow("Average order", report.averageOrderValue.format(currency))
            if (report.cancelledCount > 0) {
                StatRow("Cancelled preparation", report.cancelledCount.toString())
            }
        }
    }
}

@Composable
internal fun PaymentsCard(report: SalesReport, currency: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Payments", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // An empty payment list shows a muted placeholder instead of leaving the card with
            // only its title.
            if (report.payments.isEmpty()) {
                Text(
                    "No payments yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                report.payments.forEach { payment ->
                    PaymentRow(payment, currency)
                }
            }
        }
    }
}

@Composable
private fun PaymentRow(payment: PaymentBreakdown, currency: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Each row shows the method label and its order count in parentheses, with the amount in
        // bold on the right.
        Text(
            "${payment.method.label}  (${payment.orderCount})",
            modifier = Modifier.weight(1f),
        )
        Text(payment.amount.format(currency), fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun ItemRow(item: ItemSales, currency: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The quantity column is fixed at 40dp, so item names line up across rows.
        Text("${item.quantity}x", modifier = Modifier.width(40.dp), fontWeight = FontWeight.Bold)
        Text(item.name, modifier = Modifier.weight(1f))
        Text(item.revenue.format(currency))
    }
}

@Composable
private fun StatRow(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = if (bold) 18.sp else 16.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
        Text(
            value,
            color = if (bold) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = if (bold) 18.sp else 16.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
internal fun MessageBar(message: String, onDismiss: () -> Unit) {
    // The inverse colors set the message apart from the surface cards above it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.inverseSurface),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                message,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.inverseOnSurface,
            )
            // OK runs the callback passed as onDismiss, which the screen wires to vm.dismissMessage.
            // The bar stays visible until the view model clears the message.
            TextButton(onClick = onDismiss) { Text("OK", color = MaterialTheme.colorScheme.inverseOnSurface) }
        }
    }
}
