/*
 * Turns the picker's selected UTC millis into a local date, builds range bounds from that date and
 * the current end date, and passes them with the plan flags to chooseRange; every tap closes the
 * dialog.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.LocalDate

/** Confirms the picked start date; the end date is moved up to it when it would fall earlier. */
internal object FromDateConfirmButton {
    @Composable
    operator fun invoke(
        dpState: DatePickerState,
        toDate: LocalDate,
        pro: Boolean,
        freeStart: Long,
        onPlans: () -> Unit,
        vm: ReportsViewModel,
        showFrom: MutableState<Boolean>,
    ) {
        // With no date selected, the range is left unchanged, but showFrom is still reset and the
        // dialog closes.
        TextButton(onClick = {
            dpState.selectedDateMillis?.let { m ->
                val pick = ReportRange.localDateFromUtcMillis(m)
                // For example, picking 10 March while the end is 5 March makes both start and end
                // 10 March before bounds is applied.
                val endDate = if (toDate.isBefore(pick)) pick else toDate
                val (start, end) = ReportRange.bounds(pick, endDate)
                chooseRange(pro, freeStart, onPlans, vm, start, end)
            }
            showFrom.value = false
        }, content = ComposableSingletonsReportsScreen.lambda_6)
    }
}
