/*
 * Lazy list entry showing a PaymentsCard for one sales report, formatted with the given currency.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talveto.pos.domain.model.SalesReport

internal class PaymentsCardItem(private val report: SalesReport, private val currency: String) {
    @Composable
    fun LazyItemScope.Content() {
        PaymentsCard(report, currency)
    }
}
