/*
 * Renders one cash movement as a single lazy-list text line of time, kind, amount and reason.
 */
package com.talveto.pos.presentation.cashup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.talveto.pos.domain.model.CashEntry

import java.time.Instant
import java.time.format.DateTimeFormatter

@Composable
internal fun LazyItemScope.MovementRow(dateFormat: DateTimeFormatter, entry: CashEntry, state: State<CashUpState>) {
    // Underscores in the kind name become spaces, and the amount uses the currency currently held
    // in state.
    Text(
        "${dateFormat.format(Instant.ofEpochMilli(entry.recordedAt))} · ${entry.kind.name.replace('_', ' ')} · ${entry.amount.format(state.value.currency)} · ${entry.reason}",
    )
}
