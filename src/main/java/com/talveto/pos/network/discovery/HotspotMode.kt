package com.talveto.pos.network.discovery

enum class HotspotMode {
    NONE,
    /** `WifiManager.startLocalOnlyHotspot()` (no tethering UI). */
    LOCAL_ONLY,
}
