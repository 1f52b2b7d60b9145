/*
 * Builds the payments screen state from two streams started in init: up to 200 recent orders, and
 * settings that supply the device id and currency symbol. Refunds are recorded through the order
 * repository. Each stream writes only its own fields into one shared MutableStateFlow through
 * update, so neither overwrites the other. refund marks the state busy, waits for the repository
 * result, posts a message and then clears busy.
 */
package com.talveto.pos.presentation.payments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.repository.OrderRepository
import com.talveto.pos.domain.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PaymentsViewModel @Inject constructor(
    private val orders: OrderRepository,
    settings: SettingsRepository,
) : ViewModel() {
    private val _ui = MutableStateFlow(PaymentsState())
    val ui: StateFlow<PaymentsState> = _ui.asStateFlow()

    init {
        viewModelScope.launch { orders.observeRecentOrders(limit = 200).collect { value -> _ui.update { it.copy(orders = value) } } }
        viewModelScope.launch { settings.settings.collect { value -> _ui.update { it.copy(deviceId = value.deviceId, currency = value.currencySymbol) } } }
    }

    fun refund(orderId: String, requestId: String, amount: Money, reason: String, reference: String, onSaved: () -> Unit) {
        // A call made while another refund is still running is ignored, so a double tap records
        // only one refund.
        if (_ui.value.busy) return
        _ui.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            try {
                // A blank reference is passed as null.
                val result = orders.recordRefund(orderId, requestId, amount.value, reason, reference.ifBlank { null })
                when (result) {
                    is AppResult.Success -> {
                        _ui.update { it.copy(message = "Refund recorded. Preparation status is unchanged.") }
                        // Runs only on success, after the message is set.
                        onSaved()
                    }
                    is AppResult.Failure -> _ui.update { it.copy(message = result.error.message) }
                }
            } finally {
                // Runs even if recordRefund throws or the coroutine is cancelled. Without it, busy
                // would stay true and every later refund would return early.
                _ui.update { it.copy(busy = false) }
            }
        }
    }
}
