/*
 * Lazy list entry showing a SummaryCard for one sales report, passing the currency and the pro
 * flag through unchanged.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talveto.pos.domain.model.SalesReport

internal class SummaryCardItem(private val report: SalesReport, private val currency: String, private val pro: Boolean) {
    @Composable
    fun LazyItemScope.Content() {
        SummaryCard(report, currency, pro)
    }
}
