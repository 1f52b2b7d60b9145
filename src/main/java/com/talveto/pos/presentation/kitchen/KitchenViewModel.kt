/*
 * Builds the kitchen screen's state by merging the preparing, ready and recent order streams,
 * connection state and settings into one KitchenUiState, and emits a sound alert when a NEW order
 * appears. Each collector started in init runs for the life of the ViewModel and changes only its
 * own fields through update. Status actions go through the use cases, and report puts any failure
 * message into the state. report then forwards successful changes to the host when the settings
 * collector has marked this device as a kitchen client.
 */
package com.talveto.pos.presentation.kitchen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.domain.usecase.AdvanceOrderStatusUseCase
import com.talveto.pos.domain.usecase.CancelOrderUseCase
import com.talveto.pos.domain.usecase.ObservePreparingOrdersUseCase
import com.talveto.pos.domain.usecase.ObserveReadyOrdersUseCase
import com.talveto.pos.domain.usecase.ObserveRecentOrdersUseCase
import com.talveto.pos.domain.usecase.SetOrderStatusUseCase
import com.talveto.pos.network.PosCoordinator
import com.talveto.pos.network.client.PosClient
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class KitchenViewModel @Inject constructor(
    private val observePreparing: ObservePreparingOrdersUseCase,
    private val observeReady: ObserveReadyOrdersUseCase,
    private val observeRecent: ObserveRecentOrdersUseCase,
    private val advanceStatus: AdvanceOrderStatusUseCase,
    private val setStatus: SetOrderStatusUseCase,
    private val cancelOrder: CancelOrderUseCase,
    private val client: PosClient,
    private val coordinator: PosCoordinator,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    private val _ui = MutableStateFlow(KitchenUiState())
    val ui: StateFlow<KitchenUiState> = _ui.asStateFlow()

    /**
     * tryEmit never suspends. With no subscriber the alert is simply dropped, and once four alerts
     * are waiting on a slow subscriber, further ones are dropped too.
     */
    private val _alerts = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val alerts: SharedFlow<Unit> = _alerts.asSharedFlow()

    /**
     * Holds the NEW ids from the previous preparing emission. If it held {a, b} and the next list
     * has {b, c}, c triggers an alert; a later {b} triggers none. It starts empty, so the first
     * list with any NEW order alerts.
     */
    private var knownNewIds = emptySet<String>()
    /**
     * Stays false until settings first emit, so a success reported before then is not proposed to
     * the host.
     */
    private var kitchenClient = false

    init {
        viewModelScope.launch {
            observePreparing().collect { list ->
                val newIds = list.filter { it.status == OrderStatus.NEW }.map { it.id }.toSet()
                // Alert only for NEW orders not seen in the previous emission
                if ((newIds - knownNewIds).isNotEmpty() && _ui.value.soundEnabled) _alerts.tryEmit(Unit)
                knownNewIds = newIds
                _ui.update { it.copy(preparing = list) }
            }
        }
        viewModelScope.launch {
            observeReady().collect { list -> _ui.update { it.copy(ready = list) } }
        }
        viewModelScope.launch {
            // History takes only the latest 200 orders and then filters them to today. Today's
            // orders beyond those 200 are not shown, and midnight is recomputed on each emission.
            observeRecent(200).collect { list ->
                val start = startOfToday()
                _ui.update { it.copy(history = list.filter { order -> order.createdAt >= start }) }
            }
        }
        viewModelScope.launch {
            coordinator.clientState.collect { state -> _ui.update { it.copy(connection = state) } }
        }
        viewModelScope.launch {
            settingsRepository.settings.collect { settings ->
                kitchenClient = settings.role == DeviceRole.KITCHEN_CLIENT
                _ui.update {
                    it.copy(
                        currencySymbol = settings.currencySymbol,
                        soundEnabled = settings.soundEnabled,
                        hostIp = settings.hostIp,
                        isHost = settings.role == DeviceRole.CASHIER_HOST,
                        localMode = settings.localMode,
                        locationName = settings.businessName
                    )
                }
            }
        }
    }

    fun advance(order: Order) {
        // An order whose status has no next step is left alone, with no use case call and no
        // change to message.
        if (order.status.next() == null) return
        viewModelScope.launch { report(advanceStatus(order.id)) }
    }

    fun markCollected(order: Order) {
        viewModelScope.launch { report(setStatus(order.id, OrderStatus.COLLECTED)) }
    }

    fun cancel(order: Order) {
        viewModelScope.launch { report(cancelOrder(order.id)) }
    }

    fun reconnect() { coordinator.reconnectClient() }
    fun requestSync() { client.requestSync() }

    fun showLive() = _ui.update { it.copy(screen = KitchenScreenMode.LIVE) }
    fun showHistory() = _ui.update { it.copy(screen = KitchenScreenMode.HISTORY) }
    fun showPerformance() = _ui.update { it.copy(screen = KitchenScreenMode.PERFORMANCE) }

    /**
     * Every action path ends here, so the message always reflects the most recent action's
     * outcome.
     */
    private suspend fun report(result: AppResult<Order>) {
        // A success sets message to null, clearing any earlier failure.
        _ui.update { it.copy(message = (result as? AppResult.Failure)?.error?.message) }
        // A kitchen tablet also hands the change to the sales tablet; the client's outbox keeps
        // it until the host has it.
        if (result is AppResult.Success && kitchenClient) client.proposeStatusChange(result.data.id, result.data.status)
    }
}

/**
 * Returns local midnight of the current day in the default time zone, as epoch milliseconds, for
 * comparison with createdAt.
 */
internal fun startOfToday(): Long {
    return Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
