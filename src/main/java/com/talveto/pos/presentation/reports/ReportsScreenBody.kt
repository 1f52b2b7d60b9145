/*
 * Lays out the reports page as a full-size box that holds a lazy list and, when the state carries
 * a message, a bar overlaid at the bottom edge. The list always begins with the header, range
 * controls and actions. Report cards follow only when a report exists, and the payments card and
 * per-item rows depend on pro. The state is read through state.value during composition, so new
 * values redraw the list.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.ZoneId

/** Page body: the scrolling list of report sections, with the message bar pinned to the bottom. */
@Composable
internal fun ReportsScreenBody(
    state: State<ReportsUiState>,
    vm: ReportsViewModel,
    currency: String,
    pro: Boolean,
    fromDate: LocalDate,
    toDate: LocalDate,
    showFrom: MutableState<Boolean>,
    showTo: MutableState<Boolean>,
    zone: ZoneId,
    freeStart: Long,
    onPlans: () -> Unit,
    onBack: () -> Unit,
    onTrading: () -> Unit,
) {
    // Box stacks its children, so the message bar sits over the list instead of taking space from
    // it.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item { ReportsHeader(onBack, onTrading, state.value) }
            rangeControls(state.value, pro, freeStart, onPlans, vm, showFrom, showTo, fromDate, toDate, zone)
            // ReportsActionsItem is given the State holder itself, not the current state.value.
            item { with(ReportsActionsItem(vm, state)) { Content() } }

            // With no report, only the header, range controls and actions are shown.
            val data = state.value.report
            if (data != null) {
                item { with(SummaryCardItem(data, currency, pro)) { Content() } }
                if (pro) {
                    // The payments card is added only for Pro users.
                    item { with(PaymentsCardItem(data, currency)) { Content() } }
                }
                // Per-item sales are listed only for Pro; others get an upgrade prompt
                if (pro) {
                    item(content = ComposableSingletonsReportsScreen.lambda_3)
                    if (data.items.isEmpty()) {
                        // A Pro user whose report has no items sees this single entry instead of
                        // rows.
                        item(content = ComposableSingletonsReportsScreen.lambda_4)
                    } else {
                        // Rows are keyed by productId, so each row keeps its identity across
                        // updates; a productId repeated in data.items would make LazyColumn throw.
                        items(data.items, key = { it.productId }) { item ->
                            ItemRow(item, currency)
                        }
                    }
                } else {
                    // Non-Pro users get a plans button wired to onPlans in place of the item
                    // section.
                    item { with(PlansButtonItem(onPlans)) { Content() } }
                }
            }
        }
        // Once dismissMessage leads the state to hold a null message, the bar is no longer
        // composed.
        val message = state.value.message
        if (message != null) {
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                MessageBar(message, vm::dismissMessage)
            }
        }
    }
}
