/*
 * Backs the device setup screen by merging saved settings, network coordinator state, catalog
 * state and printer state into one `SetupUiState` flow. Long-running collectors started in `init`
 * copy outside changes into that flow. The intent handlers first check owner access, then write
 * settings through `settingsRepository.update` and start the service or reconnect the client. The
 * pairing QR string is rebuilt from the merged state whenever the address, certificate pin,
 * tokens, hotspot or business name change. It is cleared while any required part is blank.
 */
package com.talveto.pos.presentation.setup

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.core.AppResult
import com.talveto.pos.data.backup.BackupManager
import com.talveto.pos.domain.model.BusinessLogo
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderItem
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.PosSettings
import com.talveto.pos.domain.model.PrinterPaperWidth
import com.talveto.pos.domain.model.PrinterTransport
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.network.PosCoordinator
import com.talveto.pos.network.discovery.PairingPayload
import com.talveto.pos.printer.PairedPrinter
import com.talveto.pos.printer.PrinterConnections
import com.talveto.pos.printer.PrinterManager
import com.talveto.pos.printer.UsbReceiptPrinter
import com.talveto.pos.security.OwnerAccess
import com.talveto.pos.security.TabletTls
import com.talveto.pos.service.PosServiceController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every handler writes to the single `_ui` flow. Handlers that need an owner call `ownerAllowed()`
 * first, which puts the refusal text into `message` instead of throwing.
 */
@HiltViewModel
class SetupViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val access: OwnerAccess,
    private val coordinator: PosCoordinator,
    private val printerManager: PrinterManager,
    private val serviceController: PosServiceController,
    private val catalog: CatalogRepository,
    private val backupManager: BackupManager,
    private val tls: TabletTls,
) : ViewModel() {

    /**
     * Written only through `update { copy(...) }`, which reads and replaces the whole state
     * atomically, so concurrent collectors and handlers do not overwrite each other's fields.
     */
    private val _ui = MutableStateFlow(SetupUiState())
    val ui: StateFlow<SetupUiState> = _ui.asStateFlow()

    init {
        // Load saved settings.
        viewModelScope.launch {
            // A one-time snapshot that fills every form field and sets `loaded`; later changes to
            // the tokens arrive through the `settings` collector below.
            val s = settingsRepository.current()
            _ui.update {
                it.copy(
                    role = s.role,
                    businessName = s.businessName,
                    businessLogo = s.businessLogo,
                    currencySymbol = s.currencySymbol,
                    collectionMessage = s.collectionMessage,
                    hostIp = s.hostIp,
                    hostPort = s.hostPort,
                    kioskEnabled = s.kioskEnabled,
                    soundEnabled = s.soundEnabled,
                    printerMac = s.printerMacAddress,
                    printerName = s.printerName,
                    printerPaperWidth = s.printerPaperWidth,
                    printerTransport = s.printerTransport,
                    printerHost = s.printerHost,
                    printerPort = s.printerPort.toString(),
                    printerAutoCut = s.printerAutoCut,
                    loaded = true,
                    localMode = s.localMode,
                    preferredUse = s.preferredUse,
                    pairingToken = s.pairingToken,
                    transportToken = s.transportToken,
                )
            }
            // Launched separately so that the service start and host refresh below do not wait for
            // the certificate pin; the QR cannot be built until this pin arrives.
            viewModelScope.launch {
                val pin = tls.certificatePin()
                _ui.update { it.copy(certificatePin = pin) }
                // Rebuilt here because `rebuildQr` leaves the QR empty while `certificatePin` is
                // blank.
                rebuildQr()
            }
            // An unconfigured device (role `UNSET`) does not start the background service until a
            // role is chosen.
            if (s.role != DeviceRole.UNSET) serviceController.start()
            refreshHostInfo()
        }
        // The hotspot state supplies the SSID and passphrase embedded in the QR, so each emission
        // triggers a rebuild.
        viewModelScope.launch {
            coordinator.hotspotState.collect { state ->
                _ui.update { it.copy(hotspotState = state) }
                rebuildQr()
            }
        }
        viewModelScope.launch {
            coordinator.serverState.collect { state ->
                _ui.update { it.copy(serverState = state) }
            }
        }
        viewModelScope.launch {
            coordinator.clientState.collect { state ->
                _ui.update { it.copy(clientState = state) }
            }
        }
        // Keeps the tokens in step with storage. When `renewPairingToken` blanks the transport
        // token, the QR is cleared here until a new token is saved.
        viewModelScope.launch {
            settingsRepository.settings.collect { saved ->
                _ui.update {
                    it.copy(
                        pairingToken = saved.pairingToken,
                        transportToken = saved.transportToken,
                    )
                }
                rebuildQr()
            }
        }
        viewModelScope.launch {
            coordinator.linkMessage.collect { message ->
                _ui.update { it.copy(linkMessage = message?.ifBlank { null }) }
            }
        }
        viewModelScope.launch {
            catalog.standbyMenu.collect { menu ->
                _ui.update { it.copy(standbyReady = menu != null && menu.products.isNotEmpty()) }
            }
        }
        viewModelScope.launch {
            catalog.storageError.collect { error ->
                _ui.update { it.copy(storageError = error) }
            }
        }
        viewModelScope.launch {
            printerManager.state.collect { state ->
                _ui.update {
                    it.copy(
                        printerStatus = state.status,
                        printerError = state.lastError,
                        pendingReceipts = state.pendingJobs,
                    )
                }
            }
        }
        // Refresh the local IP list every two seconds.
        viewModelScope.launch {
            // Runs until `viewModelScope` is cancelled; `delay` is the cancellation point, so the
            // loop ends with the view model.
            while (true) { delay(2_000); refreshHostInfo() }
        }
    }

    // Intent handlers

    fun chooseRole(
        role: DeviceRole,
        businessName: String? = null,
        onSaved: () -> Unit = {},
    ) {
        // `isChoosingRole` blocks a second tap while a save is in flight. A refused owner check
        // has already set `message`.
        if (!ownerAllowed() || _ui.value.isChoosingRole) return
        // A null name means keep the saved name and logo, as `setKitchenRole` does. An empty or
        // blank name is rejected.
        if (businessName != null && businessName.isBlank()) {
            _ui.update { it.copy(message = "Enter your business name.") }
            return
        }
        // Read before launching, so a logo picked on screen is saved together with a newly entered
        // name.
        val logo = _ui.value.businessLogo
        _ui.update { it.copy(message = null, isChoosingRole = true) }
        viewModelScope.launch {
            try {
                // Any role choice turns local mode off and derives `preferredUse`: "Kitchen" for
                // `KITCHEN_CLIENT`, otherwise "Sales".
                settingsRepository.update { settings ->
                    settings.copy(
                        role = role,
                        businessName = businessName?.trim() ?: settings.businessName,
                        businessLogo = if (businessName != null) {
                            logo
                        } else {
                            settings.businessLogo
                        },
                        localMode = false,
                        preferredUse = if (role == DeviceRole.KITCHEN_CLIENT) "Kitchen" else "Sales",
                    )
                }
                _ui.update {
                    it.copy(role = role, businessName = businessName?.trim() ?: it.businessName)
                }
                // Runs only after the settings write succeeds; a failed write skips the service
                // start and `onSaved`.
                serviceController.start()
                refreshHostInfo()
                onSaved()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope is not reported to the user as a setup
                // failure.
                throw error
            } catch (error: Exception) {
                // Report the failure instead of leaving the button silently dead.
                _ui.update {
                    it.copy(
                        message = "Setup could not finish: ${error.message}. Please try again.",
                    )
                }
            } finally {
                // Cleared on success and on failure alike, so the button becomes usable again.
                _ui.update { it.copy(isChoosingRole = false) }
            }
        }
    }

    fun chooseUse(
        use: String,
        onSaved: () -> Unit,
    ) {
        if (!ownerAllowed() || _ui.value.isChoosingRole) return
        // Any other string throws `IllegalArgumentException` here, before `isChoosingRole` is set.
        require(use in listOf("Sales", "Kitchen", "Both"))
        _ui.update { it.copy(message = null, isChoosingRole = true) }
        viewModelScope.launch {
            try {
                settingsRepository.update { settings ->
                    val changingExisting =
                        settings.role == DeviceRole.KITCHEN_CLIENT && use != "Kitchen"
                    settings.copy(
                        preferredUse = use,
                        role = if (use == "Kitchen" || changingExisting) {
                            DeviceRole.KITCHEN_CLIENT
                        } else {
                            DeviceRole.CASHIER_HOST
                        },
                        localMode = changingExisting,
                    )
                }
                // Re-read because the role and local mode are computed inside the transform, so
                // the UI shows exactly what was stored.
                val saved = settingsRepository.current()
                _ui.update {
                    it.copy(role = saved.role, localMode = saved.localMode, preferredUse = saved.preferredUse)
                }
                serviceController.start()
                onSaved()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _ui.update {
                    it.copy(
                        message = "Could not save device role. Try again.",
                    )
                }
            } finally {
                _ui.update { it.copy(isChoosingRole = false) }
            }
        }
    }

    fun setBusinessName(value: String) = _ui.update { it.copy(businessName = value) }
    fun setBusinessLogo(value: String) {
        // Values that `BusinessLogo.valid` rejects are dropped without a message.
        if (!BusinessLogo.valid(value)) return
        _ui.update { it.copy(businessLogo = value) }
    }
    fun setCurrency(value: String) = _ui.update { it.copy(currencySymbol = value) }
    fun setCollectionMessage(value: String) = _ui.update { it.copy(collectionMessage = value) }
    fun setHostIp(value: String) = _ui.update { it.copy(hostIp = value.trim()) }
    fun setHostPort(value: Int) = _ui.update { it.copy(hostPort = value) }

    fun saveBusinessInfo() {
        // A snapshot taken before the launch; edits made while the save runs are not part of this
        // write.
        val current = _ui.value
        if (current.isSavingBusiness || !ownerAllowed()) return
        // The blank check uses the raw text and the length check uses the trimmed text. Example: "
        // Cafe  " passes and is saved as "Cafe", while 101 characters after trimming are rejected.
        if (current.businessName.isBlank() || current.businessName.trim().length > 100) {
            _ui.update {
                it.copy(
                    message = "Enter a business name of 1–100 characters.",
                )
            }
            return
        }
        _ui.update { it.copy(message = null, isSavingBusiness = true) }
        viewModelScope.launch {
            // The UI only reports success after the save has completed.
            try {
                // Checked again inside the coroutine; a refusal here throws into the catch below
                // and becomes the failure message.
                access.requireOwner()
                settingsRepository.update { settings ->
                    settings.copy(
                        businessName = current.businessName.trim(),
                        businessLogo = current.businessLogo,
                        currencySymbol = current.currencySymbol.ifBlank {
                            settings.currencySymbol
                        },
                        collectionMessage = current.collectionMessage,
                    )
                }
                _ui.update {
                    it.copy(
                        businessName = current.businessName.trim(),
                        message = "Business details saved.",
                    )
                }
                // The business name is part of the QR payload, so the QR is rebuilt after the new
                // name is in the UI state.
                rebuildQr()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _ui.update {
                    it.copy(
                        message = "Could not save business details: ${error.message}. " +
                            "Your changes are still here; try again.",
                    )
                }
            } finally {
                _ui.update { it.copy(isSavingBusiness = false) }
            }
        }
    }
    /**
     * The UI flips at once, while `persist` writes later and, if refused, only sets `message`; the
     * toggle is not reverted.
     */
    fun setKiosk(enabled: Boolean) {
        _ui.update { it.copy(kioskEnabled = enabled) }
        persist { it.copy(kioskEnabled = enabled) }
    }
    fun setSound(enabled: Boolean) {
        _ui.update { it.copy(soundEnabled = enabled) }
        persist { it.copy(soundEnabled = enabled) }
    }

    fun saveAndConnect() {
        if (!ownerAllowed()) return
        // Host and port are read once here; the launched save uses these values even if the fields
        // change meanwhile.
        val state = _ui.value
        if (state.hostIp.isBlank()) {
            _ui.update { it.copy(message = "Enter the host IP first.") }
            return
        }
        // The save completes before the service is started and the client is asked to reconnect.
        viewModelScope.launch {
            settingsRepository.update {
                it.copy(hostIp = state.hostIp, hostPort = state.hostPort)
            }
            serviceController.start()
            coordinator.reconnectClient()
            _ui.update { it.copy(message = "Connecting…") }
        }
    }

    fun applyScannedPairing(raw: String) {
        if (!ownerAllowed()) return
        // A null result means the text is not a pairing payload.
        val payload = PairingPayload.decode(raw)
        if (payload == null) {
            _ui.update { it.copy(message = "Unrecognised QR code.") }
            return
        }
        // The payload is rejected when the token is blank, the transport token is shorter than 32
        // characters, or the pin fails `TabletTls.validPin`.
        if (payload.token.isBlank() || payload.transportToken.length < 32 ||
            !TabletTls.validPin(payload.certificatePin)
        ) {
            _ui.update {
                it.copy(
                    message = "Update the sales tablet first, then scan its new QR.",
                )
            }
            return
        }
        // A device that already holds a pairing token accepts only a QR carrying the same token. A
        // device with a blank token accepts any token.
        if (_ui.value.pairingToken.isNotBlank() &&
            payload.token != _ui.value.pairingToken
        ) {
            _ui.update {
                it.copy(
                    message = "This QR belongs to a different sales installation. " +
                        "Your data has been kept separate. Restore the original sales installation " +
                        "or arrange a backed-up migration.",
                )
            }
            return
        }
        // The form shows the scanned address at once; the full pairing data is saved in the
        // coroutine below.
        _ui.update {
            it.copy(
                hostIp = payload.ip,
                hostPort = payload.port,
            )
        }
        viewModelScope.launch {
            settingsRepository.update {
                it.copy(
                    hostIp = payload.ip,
                    hostPort = payload.port,
                    pairingToken = payload.token,
                    hostCertificatePin = payload.certificatePin,
                    transportToken = payload.transportToken,
                    peerSsid = payload.ssid.orEmpty(),
                    peerPassword = payload.psk.orEmpty(),
                )
            }
            serviceController.start()
            coordinator.reconnectClient()
            _ui.update {
                it.copy(
                    message = "Joining sales Wi-Fi and syncing. Accept Android's " +
                        "connection prompt if shown.",
                )
            }
        }
    }

    fun startHotspot() {
        if (!ownerAllowed()) return
        viewModelScope.launch {
            // The flag is saved before the coordinator is asked to start the hotspot.
            settingsRepository.update { it.copy(hotspotEnabled = true) }
            coordinator.startHotspot()
        }
    }
    fun stopHotspot() {
        if (!ownerAllowed()) return
        // `persist` saves asynchronously, while the stop call below runs immediately, so the
        // hotspot may stop before the flag is written.
        persist { it.copy(hotspotEnabled = false) }
        coordinator.stopHotspot()
    }

    fun restartConnection() {
        // Needs no owner check, unlike `shutdown`, and clears the paused flag that `shutdown`
        // sets.
        serviceController.start()
        _ui.update { it.copy(connectionPaused = false) }
        coordinator.restart()
        _ui.update { it.copy(message = "Restarting connection…") }
    }

    fun shutdown() {
        if (!ownerAllowed()) return
        // Networking and the service are both stopped; `connectionPaused` lets `resumeConnection`
        // bring the service back.
        coordinator.stopAll()
        serviceController.stop()
        _ui.update { it.copy(connectionPaused = true) }
    }

    fun resumeConnection() {
        // Resuming also requires a chosen role, matching the `init` rule that an `UNSET` device
        // runs no service.
        if (ownerAllowed() && _ui.value.role != DeviceRole.UNSET) {
            serviceController.start()
            _ui.update { it.copy(connectionPaused = false) }
        }
    }

    fun resetRole() {
        if (!ownerAllowed()) return
        // Networking stops before the role is cleared; the UI shows `UNSET` at once while the
        // write happens asynchronously.
        coordinator.stopAll()
        serviceController.stop()
        _ui.update { it.copy(role = DeviceRole.UNSET) }
        persist { it.copy(role = DeviceRole.UNSET) }
    }

    fun refreshHostInfo() {
        val ips = coordinator.networkInfoProvider.localIpv4Addresses()
        // The best address depends on whether the hotspot is active. `rebuildQr` prefers it over
        // the manually entered host IP.
        val best = coordinator.networkInfoProvider.bestHostIp(
            _ui.value.hotspotState.isActive,
        )
        _ui.update { it.copy(hostIps = ips, bestHostIp = best) }
        rebuildQr()
    }

    fun refreshPrinters() {
        _ui.update { it.copy(pairedPrinters = printerManager.listPairedPrinters()) }
    }

    fun refreshUsbPrinters() {
        // Any exception from listing becomes the reconnect hint. An empty list shows a cable hint,
        // and a non-empty list clears `message`.
        runCatching { printerManager.listUsbPrinters() }
            .onSuccess { printers ->
                _ui.update {
                    it.copy(
                        usbPrinters = printers,
                        message = if (printers.isEmpty()) {
                            "No USB printer-class device found. Connect a compatible ESC/POS printer with a data cable and OTG adapter."
                        } else {
                            null
                        },
                    )
                }
            }
            .onFailure {
                _ui.update {
                    it.copy(
                        message = "Could not read USB printers. Reconnect the USB cable.",
                    )
                }
            }
    }

    fun selectUsbPrinter(printer: UsbReceiptPrinter) {
        if (!ownerAllowed()) return
        viewModelScope.launch {
            // Settings are saved before USB access is requested; if the request throws, the save
            // stays but the UI keeps its old printer fields.
            runCatching {
                settingsRepository.update {
                    it.copy(
                        printerTransport = PrinterTransport.USB,
                        printerName = printer.name,
                        printerUsbVendor = printer.vendor,
                        printerUsbProduct = printer.product,
                        printerUsbDevice = printer.deviceName,
                    )
                }
                printerManager.requestUsbAccess(printer)
            }.onSuccess {
                _ui.update {
                    it.copy(
                        printerTransport = PrinterTransport.USB,
                        printerName = printer.name,
                        message = "USB printer selected. Allow Android's access prompt if shown, then tap Test print. Reconnected USB cables may need permission again.",
                    )
                }
            }.onFailure { error ->
                _ui.update {
                    it.copy(message = error.message ?: "Could not select USB printer.")
                }
            }
        }
    }

    fun saveNetworkPrinter(host: String, port: String) {
        if (!ownerAllowed()) return
        val trimmedHost = host.trim()
        // A non-numeric port becomes 0 and is left to `validateNetwork` to accept or reject; its
        // exception text is shown.
        val portNumber = port.toIntOrNull() ?: 0
        runCatching {
            PrinterConnections.validateNetwork(trimmedHost, portNumber)
        }.onFailure { error ->
            _ui.update { it.copy(message = error.message) }
            // `onFailure` is inline, so this `return` leaves `saveNetworkPrinter` itself and
            // nothing is saved.
            return
        }
        viewModelScope.launch {
            runCatching {
                settingsRepository.update {
                    it.copy(
                        printerTransport = PrinterTransport.NETWORK,
                        printerHost = trimmedHost,
                        printerPort = portNumber,
                        printerName = "Network printer $trimmedHost:$portNumber",
                    )
                }
            }.onSuccess {
                _ui.update {
                    it.copy(
                        printerTransport = PrinterTransport.NETWORK,
                        printerHost = trimmedHost,
                        printerPort = portNumber.toString(),
                        printerName = "Network printer $trimmedHost:$portNumber",
                        message = "Network printer saved. Tap Test print to check it.",
                    )
                }
            }.onFailure { error ->
                _ui.update { it.copy(message = error.message ?: "Could not save printer.") }
            }
        }
    }

    fun setPrinterAutoCut(enabled: Boolean) {
        if (!ownerAllowed()) return
        _ui.update { it.copy(printerAutoCut = enabled) }
        // The UI updates first; `persist` rechecks owner access when it writes.
        persist { it.copy(printerAutoCut = enabled) }
    }

    fun selectPrinter(printer: PairedPrinter) {
        if (!ownerAllowed()) return
        viewModelScope.launch {
            // The UI printer fields change only after the settings write succeeds, so a failed
            // write leaves the previous selection shown.
            runCatching {
                settingsRepository.update {
                    it.copy(
                        printerTransport = PrinterTransport.BLUETOOTH,
                        printerMacAddress = printer.macAddress,
                        printerName = printer.name,
                    )
                }
            }.onSuccess {
                _ui.update {
                    it.copy(
                        printerTransport = PrinterTransport.BLUETOOTH,
                        printerMac = printer.macAddress,
                        printerName = printer.name,
                        message = "Printer saved: ${printer.name}. Tap Test selected printer.",
                    )
                }
            }.onFailure { error ->
                _ui.update { it.copy(message = error.message ?: "Could not save printer.") }
            }
        }
    }

    fun setPrinterPaperWidth(width: PrinterPaperWidth) {
        if (!ownerAllowed()) return
        _ui.update { it.copy(printerPaperWidth = width) }
        persist { it.copy(printerPaperWidth = width) }
    }

    /** Prints a small test receipt through the currently saved printer. */
    fun testPrint() {
        viewModelScope.launch {
            // Uses whichever printer settings are saved; unsaved selections on screen are not
            // used. `printNow` reports through `AppResult` instead of throwing.
            when (val result = printerManager.printNow(sampleOrder(), false)) {
                is AppResult.Success -> _ui.update { it.copy(message = "Test receipt queued.") }
                is AppResult.Failure -> _ui.update {
                    it.copy(message = "Test print failed: ${result.error.message}")
                }
            }
        }
    }

    fun dismissMessage() = _ui.update { it.copy(message = null) }

    fun setLocalMode(enabled: Boolean, onReady: () -> Unit = {}) {
        viewModelScope.launch {
            // Has no owner check. `onReady` runs only after the save and UI update finish.
            settingsRepository.update { it.copy(localMode = enabled) }
            _ui.update { it.copy(localMode = enabled) }
            onReady()
        }
    }
    fun resumeAfterPermissions() {
        // The same role rule as `init`: nothing starts while the role is `UNSET`.
        if (_ui.value.role != DeviceRole.UNSET) serviceController.start()
    }
    fun reconnect() = coordinator.reconnectClient()

    fun inspectReceipts() {
        viewModelScope.launch {
            // The summary text from the printer manager is shown as is.
            val summary = printerManager.pendingSummary()
            _ui.update { it.copy(message = summary) }
        }
    }
    fun retryReceipts() {
        viewModelScope.launch {
            printerManager.retryPending()
            _ui.update {
                it.copy(message = "Receipts queued. Interrupted receipts are labelled REPRINT.")
            }
        }
    }

    /** Turns this sales tablet into a kitchen tablet; the business name and logo are kept. */
    fun setKitchenRole() = chooseRole(DeviceRole.KITCHEN_CLIENT) {
        // Passes no business name, so `chooseRole` keeps the saved name and logo; this message
        // replaces the default `onSaved`.
        _ui.update { it.copy(message = "This tablet is now a kitchen tablet. Scan the sales tablet's QR under Devices.") }
    }

    /**
     * Issues a new transport token: kitchen tablets joined with the old one are signed out and
     * must scan the new QR. The pairing token stays, so they still recognise this installation.
     * The coordinator creates the token again when it finds it blank.
     */
    fun renewPairingToken() {
        if (!ownerAllowed()) return
        viewModelScope.launch {
            try {
                // While the token is blank, the settings collector makes `rebuildQr` clear the QR
                // until the new token is saved.
                settingsRepository.update { it.copy(transportToken = "") }
                coordinator.restart()
                _ui.update { it.copy(message = "Join code refreshed and old kitchen tablets were signed out.") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _ui.update { it.copy(message = "Join code could not be refreshed. Kitchen tablets were kept signed in.") }
            }
        }
    }

    /** Re-reads printers, network addresses and the receipt queue, and sums them up. */
    fun refreshDiagnostics() {
        // `refreshPrinters` and `refreshHostInfo` update `_ui` synchronously, so the state read
        // inside the launch already holds their results.
        refreshPrinters()
        // A listing failure counts as no USB printers instead of aborting the refresh.
        val usb = runCatching { printerManager.listUsbPrinters() }.getOrDefault(emptyList())
        _ui.update { it.copy(usbPrinters = usb) }
        refreshHostInfo()
        viewModelScope.launch {
            val state = _ui.value
            val queue = printerManager.pendingSummary()
            _ui.update {
                it.copy(
                    message = "Devices refreshed. Paired printers: ${state.pairedPrinters.size}; USB printers: ${usb.size}; " +
                        "addresses: ${state.hostIps.joinToString().ifBlank { "none" }}.\n$queue",
                )
            }
        }
    }

    /**
     * Returns the launched `Job`; any exception from the export becomes the failure message.
     */
    fun exportBackup(uri: Uri) = viewModelScope.launch {
        runCatching { backupManager.export(uri) }
            .onSuccess { _ui.update { it.copy(message = "Backup saved with menu, photos, settings and orders.") } }
            .onFailure { error -> _ui.update { it.copy(message = "Backup failed: ${error.message}") } }
    }

    fun restoreBackup(uri: Uri) = viewModelScope.launch {
        // Only the success text describes what the restore keeps; the work itself is done by
        // `BackupManager`.
        runCatching { backupManager.restore(uri) }
            .onSuccess { _ui.update { it.copy(message = "Backup restored. Existing orders retained; original menu archived.") } }
            .onFailure { error -> _ui.update { it.copy(message = "Restore failed: ${error.message}") } }
    }

    private fun rebuildQr() {
        val state = _ui.value
        // The detected best address is preferred over the saved host IP.
        val ip = state.bestHostIp ?: state.hostIp
        // If the address, pin, pairing token or transport token is blank, the QR is set to an
        // empty string and no payload is built.
        if (ip.isBlank() || state.certificatePin.isBlank() ||
            state.pairingToken.isBlank() || state.transportToken.isBlank()
        ) {
            _ui.update { it.copy(pairingQr = "") }
            return
        }
        val payload = PairingPayload(
            ip = ip,
            port = state.hostPort,
            ssid = state.hotspotState.ssid,
            psk = state.hotspotState.passphrase,
            businessName = state.businessName,
            token = state.pairingToken,
            certificatePin = state.certificatePin,
            transportToken = state.transportToken,
        )
        // The hotspot SSID and passphrase may be null and are passed to the payload as they are.
        _ui.update { it.copy(pairingQr = payload.encode()) }
    }

    private fun ownerAllowed(): Boolean {
        // A refused check puts the exception text into `message` and returns false, so callers
        // only need to return.
        return try {
            access.requireOwner()
            true
        } catch (error: Exception) {
            _ui.update { it.copy(message = error.message) }
            false
        }
    }

    private fun persist(transform: (PosSettings) -> PosSettings) {
        viewModelScope.launch {
            try {
                // Checked when the write runs, not when the toggle was tapped; a refusal or write
                // error only sets `message`.
                access.requireOwner()
                settingsRepository.update(transform)
            } catch (error: Exception) {
                _ui.update { it.copy(message = error.message) }
            }
        }
    }

    private fun sampleOrder(): Order {
        // Both timestamps share one reading, so the test order is created and updated at the same
        // instant.
        val now = System.currentTimeMillis()
        // A fixed order with one item at 40.0 in major units, paid in cash, used only by
        // `testPrint`.
        return Order(
            id = "test-print",
            orderNumber = 8888,
            createdAt = now,
            updatedAt = now,
            status = OrderStatus.NEW,
            paymentMethod = PaymentMethod.CASH,
            items = listOf(
                OrderItem(
                    id = "t1",
                    orderId = "test-print",
                    productId = "p_vanilla_rolls",
                    name = "Vanilla Rolls (Test)",
                    quantity = 1,
                    unitPrice = Money.ofMajor(40.0),
                ),
            ),
        )
    }
}
