/*
 * Drives the reports screen through one ReportsUiState flow. At creation it sets the range to
 * today's bounds, keeps the currency and business name in step with settings, and loads a report
 * for that range. A range change reloads the report and cancels any load still running. Print and
 * CSV export work only on a loaded report. Each sets busyAction while it runs and leaves its
 * outcome in message until it is dismissed.
 */
package com.talveto.pos.presentation.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.core.AppResult
import com.talveto.pos.data.report.ReportExporter
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.domain.usecase.GenerateSalesReportUseCase
import com.talveto.pos.printer.PrinterManager
import com.talveto.pos.printer.ReceiptFormatter
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ReportsViewModel @Inject constructor(
    private val generateReport: GenerateSalesReportUseCase,
    private val settingsRepository: SettingsRepository,
    private val printerManager: PrinterManager,
    private val receiptFormatter: ReceiptFormatter,
    private val reportExporter: ReportExporter,
) : ViewModel() {

    /**
     * This is the single source of screen state; every change goes through update, so coroutines
     * running at once each copy from the latest value.
     */
    private val _ui = MutableStateFlow(ReportsUiState())
    val ui: StateFlow<ReportsUiState> = _ui.asStateFlow()
    /**
     * Keeps the load in flight so that a newer generate call can cancel it before starting its
     * own.
     */
    private var reportJob: Job? = null

    init {
        val (start, end) = ReportRange.today()
        _ui.update { it.copy(startMillis = start, endMillis = end) }
        // Collects for the ViewModel's whole life, so later settings changes still reach the UI
        // fields.
        viewModelScope.launch {
            settingsRepository.settings.collect { s ->
                _ui.update { it.copy(currencySymbol = s.currencySymbol, businessName = s.businessName) }
            }
        }
        // The first load uses the today range set above.
        generate()
    }

    fun setRange(startMillis: Long, endMillis: Long) {
        _ui.update { it.copy(startMillis = startMillis, endMillis = endMillis) }
        generate()
    }

    fun generate() {
        // The range is read before launching, so the load uses the dates current at call time.
        val s = _ui.value
        reportJob?.cancel()
        // Clearing report makes printReport and exportCsv return early until the new report
        // arrives.
        _ui.update { it.copy(loading = true, report = null) }
        reportJob = viewModelScope.launch {
            try {
                val report = generateReport(s.startMillis, s.endMillis)
                _ui.update { it.copy(loading = false, report = report) }
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer generate ends quietly instead of
                // showing an error message.
                throw e
            } catch (e: Exception) {
                // On failure, report stays null and message falls back to a fixed text when the
                // exception carries none.
                _ui.update { it.copy(loading = false, message = e.message ?: "Could not load report.") }
            }
        }
    }

    fun printReport() {
        // Takes the report as it is now; with no report loaded, nothing happens.
        val report = _ui.value.report ?: return
        viewModelScope.launch {
            _ui.update { it.copy(busyAction = "print") }
            // Settings are read fresh here rather than from the ui fields, because the paper
            // width, which the state does not hold, is also needed.
            val settings = settingsRepository.current()
            val text = receiptFormatter.formatReport(
                report,
                settings.businessName,
                settings.currencySymbol,
                settings.printerPaperWidth.charsPerLine,
            )
            val message = when (val r = printerManager.printText(text)) {
                is AppResult.Success -> "Report sent to printer."
                is AppResult.Failure -> r.error.message
            }
            // Both outcomes end the busy state and show their message.
            _ui.update {
                it.copy(
                    busyAction = null,
                    message = message,
                )
            }
        }
    }

    fun exportCsv() {
        val report = _ui.value.report ?: return
        viewModelScope.launch {
            _ui.update { it.copy(busyAction = "csv") }
            val settings = settingsRepository.current()
            // On success, the data returned by the exporter is shown in the message.
            val message = when (val r = reportExporter.exportCsv(report, settings.businessName, settings.currencySymbol)) {
                is AppResult.Success -> "Saved to ${r.data}"
                is AppResult.Failure -> r.error.message
            }
            _ui.update {
                it.copy(
                    busyAction = null,
                    message = message,
                )
            }
        }
    }

    /**
     * Clears only message; the report and range stay as they are.
     */
    fun dismissMessage() = _ui.update { it.copy(message = null) }
}
