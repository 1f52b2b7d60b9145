/*
 * Holds the reports screen state: loading, selected date range, report, display settings, any
 * running action and a user message.
 */
package com.talveto.pos.presentation.reports

import com.talveto.pos.domain.model.SalesReport

data class ReportsUiState(
    val loading: Boolean = false,
    val startMillis: Long = 0L,
    val endMillis: Long = 0L,
    val report: SalesReport? = null,
    val currencySymbol: String = "R",
    val businessName: String = "",
    val busyAction: String? = null, // null | "print" | "csv"
    val message: String? = null,
)
