/*
 * Renders one stored shift as a card in a lazy list, decoding the row and showing its opening
 * details plus either an unclosed notice or the count result. One shared selected id decides which
 * card shows audit detail, so opening one card closes any other. CSV export goes to the view
 * model.
 */
package com.talveto.pos.presentation.cashup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talveto.pos.data.local.entity.CashShiftEntity

import java.time.Instant
import java.time.format.DateTimeFormatter

@Composable
internal fun LazyItemScope.ShiftCard(row: CashShiftEntity, dateFormat: DateTimeFormatter, selected: MutableState<String?>, viewModel: CashUpViewModel, state: State<CashUpState>) {
    // The row is decoded on each recomposition of the card, while the row itself supplies the id
    // and archived flag used below.
    val shift = row.decode()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(
                "${dateFormat.format(Instant.ofEpochMilli(shift.openedAt))} · ${shift.openedBy} · ${if (row.archived) "Restored archive" else "Closed"}",
            )
            // A null close time marks an unclosed snapshot, and the closed branch expects counted
            // cash and difference to be present.
            if (shift.closedAt == null) {
                Text("Unclosed snapshot. It is not an active drawer; count your current cash before starting a new shift.")
            } else {
                Text("Counted ${shift.countedCash!!.format(state.value.currency)} · Difference ${shift.difference!!.format(state.value.currency)}")
            }
            // Toggles the audit detail of this shift open or closed
            TextButton(
                onClick = { selected.value = if (selected.value == row.id) null else row.id },
            ) { Text("Audit detail") }
            if (selected.value == row.id) {
                ShiftTotals(shift, state.value.currency)
                // The close time is read only when a closer is named.
                shift.closedBy?.let {
                    Text("Closed by $it · ${dateFormat.format(Instant.ofEpochMilli(shift.closedAt!!))}")
                }
                // Blank or missing notes are skipped.
                shift.closeNote?.takeIf(String::isNotBlank)?.let {
                    Text(it)
                }
                // Exports the decoded shift rather than the stored row.
                OutlinedButton(
                    onClick = { viewModel.export(shift) },
                    enabled = !state.value.busy,
                ) { Text("Export CSV") }
            }
        }
    }
}
