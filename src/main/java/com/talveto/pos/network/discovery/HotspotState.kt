/*
 * A snapshot that HotspotManager publishes, whose defaults describe a stopped hotspot without
 * error.
 */
package com.talveto.pos.network.discovery

data class HotspotState(
    val isActive: Boolean = false,
    val mode: HotspotMode = HotspotMode.NONE,
    val ssid: String? = null,
    val passphrase: String? = null,
    val error: String? = null,
)
