/*
 * Holds everything the setup screen shows in one immutable value: device role, business details,
 * printer settings, host network details, pairing data, live network and hotspot states, and busy
 * or error flags. Each field has a default, so a bare instance is a valid starting state, and the
 * data class supplies copy() for deriving changed snapshots.
 */
package com.talveto.pos.presentation.setup

import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.PrinterPaperWidth
import com.talveto.pos.domain.model.PrinterTransport
import com.talveto.pos.network.ClientNetworkState
import com.talveto.pos.network.ServerNetworkState
import com.talveto.pos.network.discovery.HotspotState
import com.talveto.pos.printer.PairedPrinter
import com.talveto.pos.printer.PrinterStatus
import com.talveto.pos.printer.UsbReceiptPrinter

/**
 * Defaults describe a fresh device: role UNSET, loaded false and empty lists. hostPort is an Int,
 * but printerPort is a String ("9100"), so the printer port must be parsed before it is used as a
 * number. For printerError, linkMessage, storageError, message and bestHostIp, null means there is
 * nothing to show.
 */
data class SetupUiState(
    val role: DeviceRole = DeviceRole.UNSET,
    val businessName: String = "",
    val businessLogo: String = "",
    val currencySymbol: String = "R",
    val collectionMessage: String = "",
    val hostIp: String = "",
    val hostPort: Int = 8875,
    val kioskEnabled: Boolean = false,
    val soundEnabled: Boolean = true,
    val printerMac: String = "",
    val printerName: String = "",
    val printerPaperWidth: PrinterPaperWidth = PrinterPaperWidth.DEFAULT,
    val printerTransport: PrinterTransport = PrinterTransport.BLUETOOTH,
    val printerHost: String = "",
    val printerPort: String = "9100",
    val printerAutoCut: Boolean = true,
    val usbPrinters: List<UsbReceiptPrinter> = emptyList(),
    val printerStatus: PrinterStatus = PrinterStatus.DISCONNECTED,
    val printerError: String? = null,
    val hostIps: List<String> = emptyList(),
    val bestHostIp: String? = null,
    val pairingQr: String = "",
    val hotspotState: HotspotState = HotspotState(),
    val serverState: ServerNetworkState = ServerNetworkState(),
    val clientState: ClientNetworkState = ClientNetworkState(),
    val pairedPrinters: List<PairedPrinter> = emptyList(),
    val loaded: Boolean = false,
    val localMode: Boolean = false,
    val preferredUse: String = "",
    val linkMessage: String? = null,
    val pairingToken: String = "",
    val certificatePin: String = "",
    val transportToken: String = "",
    val standbyReady: Boolean = false,
    val pendingReceipts: Int = 0,
    val storageError: String? = null,
    val message: String? = null,
    val isChoosingRole: Boolean = false,
    val isSavingBusiness: Boolean = false,
    val connectionPaused: Boolean = false,
)
