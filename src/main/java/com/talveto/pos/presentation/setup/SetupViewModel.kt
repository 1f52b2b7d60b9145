package com.talveto.pos.presentation.setup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.PosSettings
import com.talveto.pos.network.ClientNetworkState
import com.talveto.pos.network.ServerNetworkState
import com.talveto.pos.network.discovery.HotspotState
import com.talveto.pos.printer.PrinterState
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class SetupViewModel
@Inject
constructor(
    private val repository: PosRepository,
    private val networkManager: PosNetworkManager,
    private val printerManager: ThermalPrinterManager,
    private val hotspotManager: LocalHotspotManager,
    private val adminAuthentication: AdminAuthentication,
    private val tls: Tls
) : ViewModel() {

    // All writes go through update, a compare-and-set loop, so each collector changes only its own
    // fields without overwriting the others.
    private val _ui = MutableStateFlow(SetupUiState())
    val ui: StateFlow<SetupUiState> = _ui.asStateFlow()

    init {
        // The certificate fingerprint is read off the main thread and goes into the pairing QR.
        viewModelScope.launch {
            try {
                val fingerprint = withContext(Dispatchers.IO) { tls.fingerprint() }
                _ui.update { it.copy(certificateFingerprint = fingerprint) }
                rebuildQr()
            } catch (e: CancellationException) {
                // runCatching and catch (Exception) would also catch cancellation, so it is
                // rethrown to let the viewModelScope coroutine stop instead of reporting a pairing
                // failure.
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        statusMessage = "Secure pairing could not start. Local sales remain available; retry Devices."
                    )
                }
            }
        }
        // collect suspends until its flow ends, so each source needs its own coroutine; collecting
        // them in one launch would only ever reach the first.
        viewModelScope.launch { hotspotManager.state.collect(HotspotCollector()) }
        viewModelScope.launch { networkManager.serverState.collect(ServerCollector()) }
        viewModelScope.launch { networkManager.clientState.collect(ClientCollector()) }
        viewModelScope.launch { repository.settings.collect(SettingsCollector()) }
        viewModelScope.launch { printerManager.diagnostics.collect(TextCollector()) }
        viewModelScope.launch { repository.menu.collect(MenuCollector()) }
        viewModelScope.launch { repository.storageWarnings.collect(NoticeCollector()) }
        viewModelScope.launch { printerManager.state.collect(PrinterStateCollector()) }
        // The startup device scan runs without the authentication check that refreshDiagnostics
        // applies.
        viewModelScope.launch { printerManager.scanAllDevices() }
    }

    fun authenticate(pin: String) {
        // A blank PIN is ignored without any message.
        if (pin.isBlank()) return
        viewModelScope.launch {
            runCatching { adminAuthentication.authenticate(pin) }
                .onSuccess { success ->
                    _ui.update {
                        it.copy(
                            authenticated = success,
                            statusMessage = when {
                                success -> "Owner settings unlocked."
                                // A false result while the role is still UNCONFIGURED is reported
                                // as a storage failure, not a wrong PIN.
                                it.role == DeviceRole.UNCONFIGURED -> "Security setup data could not be saved. Try again."
                                else -> "Owner PIN did not match."
                            }
                        )
                    }
                    // Unlocking is one of the conditions rebuildQr checks, so the QR can only
                    // appear after this.
                    if (success) rebuildQr()
                }
                .onFailure { failure ->
                    if (failure is CancellationException) throw failure
                    _ui.update {
                        it.copy(
                            authenticated = false,
                            statusMessage = if (it.role == DeviceRole.UNCONFIGURED) {
                                "Security setup data could not be saved. Try again."
                            } else {
                                "Owner PIN could not be checked. Retry or rebuild the app keystore."
                            }
                        )
                    }
                }
        }
    }

    fun refreshDiagnostics() {
        // Diagnostics and every setting or printer action below do nothing until the owner PIN has
        // been accepted.
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            // These steps run one after another, and the status message is set only after all four
            // return.
            printerManager.scanAllDevices()
            printerManager.probePrinter()
            hotspotManager.refresh()
            networkManager.refreshNetworkInfo()
            _ui.update { it.copy(statusMessage = "Devices refreshed.") }
        }
    }

    fun regeneratePairingToken() {
        if (!_ui.value.authenticated || _ui.value.businessName.isBlank()) return
        viewModelScope.launch {
            runCatching {
                // Refreshing the token needs a business name. The QR is not rebuilt here; it
                // changes only when the settings flow emits a new pairingToken.
                repository.regeneratePairingToken(_ui.value.businessName, _ui.value.preferredUse)
            }.onSuccess {
                _ui.update { state -> state.copy(statusMessage = "Join info refreshed and old cashier devices were signed out.") }
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                _ui.update { state ->
                    state.copy(statusMessage = "Join code could not be refreshed. Cashier devices were kept signed in.")
                }
            }
        }
    }

    fun configureOwner(
        businessName: String,
        pin: String,
        mode: PreferredPosUse,
        businessLogo: String = ""
    ) {
        // This is the one owner action with no authenticated check, since it creates the owner
        // PIN. On success the role and unlock flag are set locally, but the QR is rebuilt only by
        // a later settings emission or host refresh.
        viewModelScope.launch {
            runCatching {
                repository.configureOwner(businessName, pin, mode, businessLogo)
            }.onSuccess {
                _ui.update {
                    it.copy(
                        role = DeviceRole.OWNER,
                        authenticated = true,
                        statusMessage = "Business created and owner PIN saved."
                    )
                }
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                _ui.update {
                    it.copy(statusMessage = "Owner security setup failed. The PIN was not saved; try a new one.")
                }
            }
        }
    }

    fun saveBusinessName(value: String) {
        if (!_ui.value.authenticated) return
        viewModelScope.launch { repository.saveBusinessName(value) }
    }

    fun saveBusinessLogo(value: String) {
        if (!_ui.value.authenticated) return
        viewModelScope.launch { repository.saveBusinessLogo(value) }
    }

    fun savePreferredUse(value: PreferredPosUse) {
        if (!_ui.value.authenticated) return
        viewModelScope.launch { repository.savePreferredUse(value) }
    }

    fun savePrinterPaperWidth(value: Int) {
        if (!_ui.value.authenticated) return
        viewModelScope.launch { printerManager.savePaperWidth(value) }
    }

    fun savePrinterAutoCut(value: Boolean) {
        if (!_ui.value.authenticated) return
        viewModelScope.launch { printerManager.saveAutoCut(value) }
    }

    fun savePrinterErrorBehavior(value: PrinterErrorBehavior) {
        if (!_ui.value.authenticated) return
        viewModelScope.launch { repository.savePrinterErrorBehavior(value) }
    }

    fun selectPrinter(device: PrinterDeviceInfo) {
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            runCatching {
                printerManager.selectPrinter(device.transport, device.bluetooth, device.wifi)
            }
                .onFailure { failure ->
                    if (failure is CancellationException) throw failure
                    _ui.update {
                        it.copy(statusMessage = "Printer could not be selected. Scan Devices and try again.")
                    }
                }
        }
    }

    fun clearPrinter() {
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            printerManager.clearPrinter()
            printerManager.scanAllDevices()
            _ui.update { it.copy(statusMessage = "Printer selection cleared.") }
        }
    }

    fun scanBluetoothPrinters() {
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            printerManager.scanBluetoothPrinters()
            _ui.update { it.copy(statusMessage = "Bluetooth scan started. Unbonded devices appear first.") }
        }
    }

    fun pairBluetoothPrinter(device: PrinterDeviceInfo) {
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            runCatching { printerManager.pairBluetoothPrinter(device) }
                .onSuccess { paired ->
                    _ui.update {
                        it.copy(
                            statusMessage = if (paired) {
                                "${device.name} paired. Open the menu to test-print."
                            } else {
                                "Pairing did not finish. Choose the printer from Paired devices and test-print."
                            }
                        )
                    }
                }
                .onFailure { failure ->
                    if (failure is CancellationException) throw failure
                    _ui.update {
                        it.copy(statusMessage = "Pairing prompt could not open. Pair it in Android settings.")
                    }
                }
        }
    }

    fun testPrint() {
        if (!_ui.value.authenticated) return
        // The in-progress flag is set before the coroutine starts so the screen reflects it at
        // once; both the success and failure branches clear it.
        _ui.update { it.copy(testPrintInProgress = true, statusMessage = "Queueing test print...") }
        viewModelScope.launch {
            runCatching { printerManager.testPrint() }
                .onSuccess {
                    _ui.update {
                        it.copy(
                            testPrintInProgress = false,
                            statusMessage = "Test print queued for ${it.selectedPrinterName ?: "your printer"}."
                        )
                    }
                }
                .onFailure { failure ->
                if (failure is CancellationException) throw failure
                _ui.update {
                    it.copy(
                        testPrintInProgress = false,
                            statusMessage = "Test print could not be queued. Pair the printer in Android settings, then select it again."
                        )
                    }
                }
        }
    }

    fun retryPrinterJobs() {
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            val retried = printerManager.retryPendingJobs()
            _ui.update {
                it.copy(
                    statusMessage = if (retried > 0) "Retried $retried print job(s)." else "No print jobs are waiting."
                )
            }
        }
    }

    fun clearPrinterQueue() {
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            val cleared = printerManager.clearPendingJobs()
            _ui.update {
                it.copy(
                    statusMessage = if (cleared > 0) "Cleared $cleared failed print job(s). Orders stay safe." else "No print jobs are waiting."
                )
            }
        }
    }

    fun startHotspot() {
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            // The running owner server is stopped before the hotspot starts; stopHotspot is the
            // path that starts it again. serverStatus here is the value last copied in by
            // refreshHostInfo.
            if (_ui.value.serverStatus is PosServerStatus.Running) {
                networkManager.stopServer()
            }
            val ok = hotspotManager.startHotspot(_ui.value.businessName)
            _ui.update {
                it.copy(
                    statusMessage = if (ok) {
                        "Starting cashier hotspot. Join it, then open the PairKey QR."
                    } else {
                        "Hotspot could not start. Choose LAN mode with your router instead."
                    }
                )
            }
        }
    }

    fun stopHotspot() {
        if (!_ui.value.authenticated) return
        viewModelScope.launch {
            hotspotManager.stopForRole(DeviceRole.OWNER)
            // The server restarts from a full repository snapshot, and a false result is reported
            // rather than retried.
            val restarted = networkManager.startServer(repository.fullSnapshot())
            _ui.update {
                it.copy(
                    statusMessage = if (restarted) {
                        "Cashier hotspot stopped. Owner server restarted."
                    } else {
                        "Cashier hotspot stopped, but the owner server could not restart. Use Orders to retry."
                    }
                )
            }
        }
    }

    fun dismissAdminSetupRequest() {
        // Dismissing needs no authentication; it only clears the pending request.
        _ui.update { it.copy(adminSetupRequest = null) }
    }

    private fun refreshHostInfo() {
        viewModelScope.launch {
            val state = networkManager.refreshNetworkInfo()
            _ui.update {
                it.copy(hostInfo = state, serverStatus = state.status)
            }
            rebuildQr()
        }
    }

    // The pairing QR exists only for an authenticated owner; in every other state the bitmap is
    // set to null, so a QR built earlier is cleared. A null PairingInfo also yields no bitmap.
    private fun rebuildQr() {
        val state = _ui.value
        val bitmap = if (state.role == DeviceRole.OWNER && state.authenticated) {
            PairingInfo.fromNetwork(
                hostInfo = state.hostInfo,
                businessName = state.businessName,
                certificateFingerprint = state.certificateFingerprint,
                token = state.pairingToken,
                transportToken = state.transportToken,
                localMode = state.localMode,
                preferredUse = state.preferredUse
            )?.toJson()?.let(QrBitmapFactory::create)
        } else {
            null
        }
        _ui.update { it.copy(pairingQrBitmap = bitmap) }
    }

    private inner class SettingsCollector : FlowCollector<PosSettings> {
        override suspend fun emit(value: PosSettings) {
            _ui.update {
                it.copy(
                    role = value.role,
                    businessName = value.businessName,
                    businessLogo = value.businessLogo,
                    pairingToken = value.pairingToken,
                    transportToken = value.transportToken,
                    localMode = value.localMode,
                    preferredUse = value.preferredUse,
                    printerMacAddress = value.printerMacAddress,
                    selectedPrinterName = value.printerName,
                    printerPaperWidth = value.printerPaperWidth,
                    printerTransport = value.printerTransport,
                    wifiPrinterHost = value.printerHost,
                    wifiPrinterPort = value.printerPort.toString(),
                    printerAutoCut = value.printerAutoCut
                )
            }
            // Settings carry the role, name and tokens that go into the QR, so every emission
            // rebuilds it.
            rebuildQr()
        }
    }

    private inner class ServerCollector : FlowCollector<ServerNetworkState> {
        override suspend fun emit(value: ServerNetworkState) {
            _ui.update {
                it.copy(serverState = value)
            }
        }
    }

    private inner class ClientCollector : FlowCollector<ClientNetworkState> {
        override suspend fun emit(value: ClientNetworkState) {
            _ui.update {
                it.copy(clientState = value)
            }
        }
    }

    private inner class HotspotCollector : FlowCollector<HotspotState> {
        override suspend fun emit(value: HotspotState) {
            _ui.update { it.copy(hotspotState = value) }
            // Every hotspot change re-reads the network info, which refreshes hostInfo and
            // serverStatus and rebuilds the QR. refreshHostInfo launches its own coroutine, so
            // this emit does not wait for it.
            refreshHostInfo()
        }
    }

    private inner class TextCollector : FlowCollector<String> {
        override suspend fun emit(value: String) {
            _ui.update {
                it.copy(printerDiagnostics = value)
            }
        }
    }

    private inner class MenuCollector : FlowCollector<MenuData?> {
        override suspend fun emit(value: MenuData?) {
            // Only whether a menu exists is kept, not its content.
            _ui.update { it.copy(menuAvailable = value != null) }
        }
    }

    private inner class NoticeCollector : FlowCollector<String?> {
        override suspend fun emit(value: String?) {
            _ui.update { it.copy(storageWarning = value) }
        }
    }

    private inner class PrinterStateCollector : FlowCollector<PrinterState> {
        override suspend fun emit(value: PrinterState) {
            _ui.update {
                it.copy(
                    printerStatus = value.status,
                    lastPrinterError = value.lastError,
                    pendingPrinterJobCount = value.pendingJobs
                )
            }
        }
    }
}
