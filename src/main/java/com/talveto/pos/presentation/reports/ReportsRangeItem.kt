package com.talveto.pos.presentation.reports

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId

private fun LazyListScope.rangeControls(
    state: ReportsUiState, pro: Boolean, freeStart: Long,
    onPlans: () -> Unit, vm: ReportsViewModel,
    showFrom: MutableState<Boolean>, showTo: MutableState<Boolean>,
    fromDate: LocalDate, toDate: LocalDate, zone: ZoneId,
) {
    item {
        RangeSelector(
            start = state.startMillis, end = state.endMillis,
            startLabel = displayDate.format(fromDate.atStartOfDay(zone).toInstant()),
            endLabel = displayDate.format(toDate.atStartOfDay(zone).toInstant()),
            onPreset = { (from, to) -> chooseRange(pro, freeStart, onPlans, vm, from, to) },
            onPickStart = { showFrom.value = true },
            onPickEnd = { showTo.value = true })
    }
}
