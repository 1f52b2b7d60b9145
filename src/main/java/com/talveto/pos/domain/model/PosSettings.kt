package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

/**
 * Per-device configuration.
 */
@Serializable
data class PosSettings(
    /** Which mode this physical device runs in. */
    val role: DeviceRole = DeviceRole.UNSET,

    // ── Branding ─────────────────────────────────────────────────────────
    val businessName: String = "Your business",
    val businessLogo: String = "",
    /** Currency symbol used when displaying totals, e.g. "R". */
    val currencySymbol: String = "R",
    val collectionMessage: String =
        "Listen for your number & collect at the counter",

    // ── Where to find the Host ───────────────────────────────────────────
    val hostIp: String = "",
    val hostPort: Int = 8875,
    val pairingToken: String = "",
    val hostCertificatePin: String = "",
    val transportToken: String = "",
    val peerSsid: String = "",
    val peerPassword: String = "",

    // ── Network mode ─────────────────────────────────────────────────────
    val localMode: Boolean = false,
    val preferredUse: String = "",
    val hotspotEnabled: Boolean = false,

    // ── Thermal printer ──────────────────────────────────────────────────
    val printerMacAddress: String = "",
    val printerName: String = "",
    val printerPaperWidth: PrinterPaperWidth = PrinterPaperWidth.DEFAULT,
    val printerTransport: PrinterTransport = PrinterTransport.BLUETOOTH,
    // ── TCP/IP ESC/POS ───────────────────────────────────────────────────
    val printerHost: String = "",
    /** Raw TCP port of the printer, 9100 by default. */
    val printerPort: Int = 9100,
    // ── USB ──────────────────────────────────────────────────────────────
    /** -1 when no USB printer is known. */
    val printerUsbVendor: Int = -1,
    /** -1 when no USB printer is known. */
    val printerUsbProduct: Int = -1,
    val printerUsbDevice: String = "",
    val printerAutoCut: Boolean = true,

    // ── Behaviour ────────────────────────────────────────────────────────
    val kioskEnabled: Boolean = false,
    val soundEnabled: Boolean = true,

    // ── Identity ─────────────────────────────────────────────────────────
    val deviceId: String = ""
) {
    /**
     * True once any role other than DeviceRole.UNSET has been chosen, and no other field is
     * checked: a device with a role but an empty hostIp or no printer still counts as configured.
     * A default-constructed PosSettings() reports false, and so does the result of businessOnly(),
     * because that copy leaves role at its UNSET default. Settings that keep only the business
     * identity therefore always come back unconfigured.
     */
    val isConfigured: Boolean get() = role != DeviceRole.UNSET

    /**
     * The business-identity subset: name/logo/currency/message. Every other
     * field is left at its default.
     */
    fun businessOnly(): PosSettings = PosSettings(
        businessName = businessName,
        businessLogo = businessLogo,
        currencySymbol = currencySymbol,
        collectionMessage = collectionMessage
    )
}
