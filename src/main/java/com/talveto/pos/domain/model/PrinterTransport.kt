package com.talveto.pos.domain.model

/** Physical printer connection type. */
enum class PrinterTransport(val label: String) {
    /**
     * Labels are display text; compare constants, never label strings.
     */
    BLUETOOTH("Bluetooth"),
    NETWORK("Wi-Fi / Ethernet"),
    USB("USB")
}
