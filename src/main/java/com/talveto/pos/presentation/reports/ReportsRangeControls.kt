/*
 * Adds the report's date-range selector as one lazy list item, sending picked ranges to
 * chooseRange and setting showFrom or showTo on a date click.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId

internal fun LazyListScope.rangeControls(
    state: ReportsUiState, pro: Boolean, freeStart: Long,
    onPlans: () -> Unit, vm: ReportsViewModel,
    showFrom: MutableState<Boolean>, showTo: MutableState<Boolean>,
    fromDate: LocalDate, toDate: LocalDate, zone: ZoneId,
) {
    item {
        // Labels format the start of each date in zone, while the current range comes from state's
        // millis; a picked pair is destructured into from and to.
        RangeSelector(
            fromMillis = state.startMillis, toMillis = state.endMillis,
            fromLabel = displayDate.format(fromDate.atStartOfDay(zone).toInstant()),
            toLabel = displayDate.format(toDate.atStartOfDay(zone).toInstant()),
            onRangeSelected = { (from, to) -> chooseRange(pro, freeStart, onPlans, vm, from, to) },
            onFromClick = { showFrom.value = true },
            onToClick = { showTo.value = true })
    }
}
