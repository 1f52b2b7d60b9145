/*
 * Draws the title-styled header of a lazy list of cash movements, giving the total entry count of
 * the active shift.
 */
package com.talveto.pos.presentation.cashup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talveto.pos.domain.model.CashShift

@Composable
internal fun LazyItemScope.RecentMovementsHeader(active: CashShift) {
    Text(
        text = "Recent movements (${active.entries.size} total)",
        style = MaterialTheme.typography.titleMedium,
    )
}
