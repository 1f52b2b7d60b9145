/*
 * Drives a cash-up screen by mirroring the stored shifts and device settings into one observable
 * state, and by turning dialog input into shift actions. Two collectors started at construction
 * keep that state current. Every action runs through save, which lets only one action run at a
 * time and reports its outcome as the screen message. submit routes a dialog's mode to open, move
 * or close, and export passes one shift to the report exporter.
 */
package com.talveto.pos.presentation.cashup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.core.AppResult
import com.talveto.pos.data.report.ReportExporter
import com.talveto.pos.data.repository.CashShiftRepository
import com.talveto.pos.domain.model.CashEntryKind
import com.talveto.pos.domain.model.CashShift
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CashUpViewModel @Inject constructor(
    private val repository: CashShiftRepository,
    private val settings: SettingsRepository,
    private val exporter: ReportExporter,
) : ViewModel() {
    /**
     * Only this class writes the state; screens read the read-only ui view of it.
     */
    private val _ui = MutableStateFlow(CashUpState())
    val ui: StateFlow<CashUpState> = _ui.asStateFlow()

    init {
        // Each collector copies only its own fields inside update, so an emission from one does
        // not undo fields the other has set.
        viewModelScope.launch { repository.shifts.collect { shifts -> _ui.update { it.copy(rows = shifts) } } }
        viewModelScope.launch { settings.settings.collect { settings -> _ui.update { it.copy(deviceId = settings.deviceId, currency = settings.currencySymbol) } } }
    }

    // Runs one action at a time; the outcome becomes the screen message and busy is always cleared afterwards.
    private fun save(success: String, action: suspend () -> AppResult<*>, onSaved: () -> Unit = {}) {
        // A second request while one is running is dropped, not queued; busy is set before the
        // coroutine starts, so a call made right after this one sees it.
        if (ui.value.busy) return
        _ui.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            try {
                when (val result = action()) {
                    is AppResult.Success -> { _ui.update { it.copy(message = success) }; onSaved() }
                    is AppResult.Failure -> _ui.update { it.copy(message = result.error.message) }
                }
            } finally {
                // Runs even if the action throws or the scope is cancelled, so busy cannot stay
                // set.
                _ui.update { it.copy(busy = false) }
            }
        }
    }

    /** Sends one dialog's input to the action its mode names: "open", "in", "out" or "close". */
    fun submit(mode: String, requestId: String, amount: Money, name: String, reason: String, shift: CashShift?, expectedEntries: Int, onDone: () -> Unit) {
        // Opening needs no existing shift and uses the request id as the id of the new shift.
        if (mode == "open") return open(requestId, amount, name, onDone)
        // With no shift, or with a mode that matches no branch, nothing runs and no message is
        // set.
        val id = shift?.id ?: return
        when (mode) {
            "in" -> move(id, requestId, CashEntryKind.CASH_IN, amount, reason, onDone)
            "out" -> move(id, requestId, CashEntryKind.CASH_OUT, amount, reason, onDone)
            "close" -> close(id, expectedEntries, amount, name, reason, onDone)
        }
    }

    fun open(id: String, amount: Money, name: String, onSaved: () -> Unit) = save("Shift opened.", { repository.open(id, amount, name) }, onSaved)

    fun move(id: String, request: String, kind: CashEntryKind, amount: Money, reason: String, onSaved: () -> Unit) = save("Cash movement recorded.", { repository.movement(id, request, kind, amount, reason) }, onSaved)

    fun close(id: String, expectedEntries: Int, amount: Money, name: String, note: String, onSaved: () -> Unit) = save("Shift closed. Its cash-up is now fixed.", { repository.close(id, expectedEntries, amount, name, note) }, onSaved)

    /**
     * The currency comes from the state as last collected, and the business name comes from
     * settings at call time.
     */
    fun export(shift: CashShift) = save("Cash-up CSV saved in Downloads.", { exporter.exportCashShift(shift, settings.current().businessName, ui.value.currency) })
}
