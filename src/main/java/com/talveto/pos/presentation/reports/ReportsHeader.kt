/*
 * Lays out the reports screen's top row: a back icon, a trading hub button and the title, with a
 * loading spinner pushed to the far right. Both buttons only forward their clicks to the caller's
 * lambdas, so navigation is decided outside this composable.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReportsHeader(
    onBack: () -> Unit, onTrading: () -> Unit,
    state: ReportsUiState,
) {
    Row(Modifier
        .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        OutlinedButton(onClick = onTrading) { Text("Trading hub") }
        Text("Sales Report",
            style = MaterialTheme.typography.titleLarge)
        // The weighted spacer takes all leftover width, which pushes the spinner against the row's
        // end.
        Spacer(Modifier
            .weight(1f))
        // The spinner appears only while loading is true; otherwise the row ends with the empty
        // spacer.
        if (state.loading) {
            CircularProgressIndicator(Modifier
                .size(22.dp),
                strokeWidth = 2.dp)
        }
    }
}
