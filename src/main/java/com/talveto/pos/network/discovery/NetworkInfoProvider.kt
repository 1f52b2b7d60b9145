/*
 * Lists this device's IPv4 addresses and picks one that peers can use to reach it. bestHostIp can
 * first look at hotspot-style interfaces, then falls back to ranking the list from
 * localIpv4Addresses by address prefix.
 */
package com.talveto.pos.network.discovery

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkInfoProvider @Inject constructor() {
    /**
     * Skips interfaces that are down or loopback; an enumeration error just ends the list early,
     * and distinct removes addresses that appear on more than one interface.
     */
    fun localIpv4Addresses(): List<String> = buildList {
        runCatching {
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (address in Collections.list(networkInterface.inetAddresses)) {
                    if (!address.isLoopbackAddress && address is Inet4Address) address.hostAddress?.let { add(it) }
                }
            }
        }
    }.distinct()

    /** Prefer Android hotspot/Wi-Fi Direct networks; otherwise return the best normal LAN address. */
    fun bestHostIp(preferHotspot: Boolean = false): String? {
        // Interfaces named ap*, swlan* or wlan1 count as hotspot interfaces, and the first
        // site-local IPv4 address on them wins.
        if (preferHotspot) {
            val hotspot = runCatching {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback && (it.name.startsWith("ap") || it.name.startsWith("swlan") || it.name == "wlan1") }
                    .flatMap { Collections.list(it.inetAddresses) }
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull { it.isSiteLocalAddress }?.hostAddress
            }.getOrNull(); if (hotspot != null) return hotspot
        }
        val all=localIpv4Addresses()
        return all.firstOrNull { it.startsWith("192.168.49.") } // Wi-Fi Direct group owner
            ?: all.firstOrNull { it.startsWith("192.168.43.") } // Android mobile hotspot
            ?: all.firstOrNull { it.startsWith("192.168.") }
            ?: all.firstOrNull { it.startsWith("10.") }
            ?: all.firstOrNull { it.startsWith("172.") }
            ?: all.firstOrNull()
    }
}
