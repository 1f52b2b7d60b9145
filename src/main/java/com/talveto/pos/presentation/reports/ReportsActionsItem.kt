/*
 * Lazy list entry that lays out two equally weighted buttons side by side: one calls the view
 * model's printReport, the other exportCsv. Both read the same State on each recomposition, so
 * their labels and enablement follow ReportsUiState changes. A button is enabled only when a
 * report exists, nothing is loading and busyAction is null. While either action is running, both
 * buttons stay disabled.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Action row of [ReportsScreen]: print-a-report and export-CSV. */
internal class ReportsActionsItem(private val vm: ReportsViewModel, private val state: State<ReportsUiState>) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = vm::printReport,
                modifier = Modifier.weight(1f),
                enabled = state.value.report != null && !state.value.loading && state.value.busyAction == null,
                content = { PrintButtonLabel(state.value) },
            )
            // Its enable condition matches the print button's, so change both together.
            OutlinedButton(
                onClick = vm::exportCsv,
                modifier = Modifier.weight(1f),
                enabled = state.value.report != null && !state.value.loading && state.value.busyAction == null,
                content = { CsvButtonLabel(state.value) },
            )
        }
    }
}
