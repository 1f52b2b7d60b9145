/*
 * Shows the CSV export button's content: a small spinner while a CSV export is busy, otherwise the
 * "Export CSV" text.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CsvButtonLabel(state: ReportsUiState) {
    // Only an exact "csv" busy action shows the spinner, so a print in progress leaves this label
    // as text.
    if (state.busyAction == "csv")
        CircularProgressIndicator(Modifier
            .size(18.dp),
            strokeWidth = 2.dp)
    else Text("Export CSV")
}
