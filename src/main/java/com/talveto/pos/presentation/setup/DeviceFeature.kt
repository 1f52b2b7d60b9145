/*
 * Lists the setup features the user is asked to allow, each with a title and explanation for the
 * prompt. Each feature maps to the Android runtime permissions to request on a given API level.
 */
package com.talveto.pos.presentation.setup

import android.Manifest

enum class DeviceFeature(val title: String, val explanation: String) {
    WIFI(
        title = "Connect your tablets",
        explanation = "Nearby Wi-Fi access lets the tablets join each other without internet. " +
            "Older Android versions call this Location access; Stally uses it for the Wi-Fi connection.",
    ),
    PRINTER(
        title = "Connect your printer",
        explanation = "Nearby-device access lets Stally list your paired Bluetooth printers and " +
            "send receipts. You can keep taking sales without it.",
    ),
    NOTIFICATIONS(
        title = "Show connection status",
        explanation = "Allow a notification so you can see that the tablet connection is running " +
            "while another app is open.",
    );

    /**
     * Checks API 33 (Android 13) and 31 (Android 12). For example, WIFI at api 32 gives both
     * location permissions, and at 33 gives only NEARBY_WIFI_DEVICES.
     */
    fun permissions(api: Int): List<String> = when (this) {
        WIFI -> if (api >= 33) listOf(Manifest.permission.NEARBY_WIFI_DEVICES)
                else listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        PRINTER -> if (api >= 31) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            // BLUETOOTH_CONNECT and BLUETOOTH_SCAN only exist from API 31, so older devices have
            // nothing to request here.
            emptyList()
        }
        NOTIFICATIONS -> if (api >= 33) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // POST_NOTIFICATIONS only exists from API 33, so an empty list means nothing needs
            // asking.
            emptyList()
        }
    }
}
