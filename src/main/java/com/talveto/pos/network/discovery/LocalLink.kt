/*
 * Connects this tablet to a peer tablet over local Wi-Fi and finds the peer's address. With an
 * SSID set, join requests that Wi-Fi network and, once it is available, binds the whole process to
 * it, takes the gateway as the host and then starts discovery; with no SSID it goes straight to
 * DNS-SD discovery. advertise publishes this side under a name derived from the token, and
 * discover looks for that same name. Both paths write discoveredHost, which other threads read,
 * and status text for the user goes to message. Synchronized methods guard the listener fields,
 * and each callback checks that it is still the current one before acting.
 */
package com.talveto.pos.network.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper

import com.talveto.pos.domain.model.PosSettings

import dagger.hilt.android.qualifiers.ApplicationContext

import java.net.Inet4Address
import java.security.MessageDigest

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class LocalLink @Inject constructor(@ApplicationContext private val context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val nsd = context.getSystemService(NsdManager::class.java)!!
    private var discovery: NsdManager.DiscoveryListener? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var serviceName = ""
    private var advertisedPort = 0
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var requestedSsid = ""
    private var requestedPassword = ""
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    @Volatile var discoveredHost: String? = null
        private set

    @Synchronized fun join(settings: PosSettings, force: Boolean = false) {
        if (settings.peerSsid.isBlank()) { discover(settings.pairingToken); return }
        // Skips a repeat request while one for the same SSID and password is still registered;
        // force bypasses this, as the onLost retry does, since its settings always match.
        if (!force && callback != null && requestedSsid == settings.peerSsid && requestedPassword == settings.peerPassword) return
        // Drops any earlier request, binding and discovery first, which also clears the stored
        // SSID and password before they are set again.
        leave()
        requestedSsid = settings.peerSsid; requestedPassword = settings.peerPassword
        _message.value = "Joining the sales tablet Wi-Fi. Accept Android's connection prompt if shown."
        try {
            val specBuilder = WifiNetworkSpecifier.Builder().setSsid(settings.peerSsid)
            if (settings.peerPassword.isNotBlank()) specBuilder.setWpa2Passphrase(settings.peerPassword)
            val spec = specBuilder.build()
            // Removing the internet capability lets a peer network without internet access satisfy
            // the request.
            val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(spec).build()
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Stale callbacks from an earlier request are ignored by comparing their
                    // identity with the current one.
                    if (callback !== this) return
                    connectivity.bindProcessToNetwork(network)
                    discoveredHost = connectivity.getLinkProperties(network)?.routes?.firstOrNull { it.gateway is Inet4Address && it.isDefaultRoute }?.gateway?.hostAddress ?: discoveredHost
                    _message.value = "Wi-Fi joined. Connecting and syncing orders…"
                    discover(settings.pairingToken)
                }
                override fun onLost(network: Network) {
                    if (callback !== this) return
                    connectivity.bindProcessToNetwork(null)
                    discoveredHost = null
                    _message.value = "Sales Wi-Fi unavailable. Reconnecting; use this tablet for sales if needed."
                    // Retries 3000 ms later on the main thread, but only if no leave or newer join
                    // has replaced this callback in between.
                    Handler(Looper.getMainLooper()).postDelayed({ if (callback === this) join(settings, true) }, 3000)
                }
                override fun onUnavailable() {
                    if (callback !== this) return
                    // Clearing the callback lets the next join send a fresh request instead of
                    // returning early.
                    synchronized(this@LocalLink) { callback = null }
                    _message.value = "Could not join sales Wi-Fi. Turn on the sales tablet, then tap Reconnect or scan its new QR."
                }
            }
            callback = cb
            connectivity.requestNetwork(request, cb)
        } catch (error: Exception) {
            callback = null
            _message.value = "Wi-Fi connection needs attention: ${error.message}. Check Nearby devices permission and Wi-Fi."
        }
    }
    /**
     * Undoes everything join set up: it unregisters the request, unbinds the process, forgets the
     * host and stops discovery; errors from unregistering are ignored.
     */
    @Synchronized fun leave() { callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }; callback = null; requestedSsid = ""; requestedPassword = ""; connectivity.bindProcessToNetwork(null); discoveredHost = null; stopDiscovery() }

    @Synchronized
    fun advertise(token: String, port: Int) {
        if (token.isBlank()) return
        // Re-registering is skipped when the same token and port are already advertised.
        if (registration != null && serviceName == name(token) && advertisedPort == port) return
        stopAdvertising(); serviceName = name(token); advertisedPort = port
        val listener = object : NsdManager.RegistrationListener {
            // A failed registration clears the field so that a later advertise call tries again.
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) { registration = null }
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) = Unit
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) = Unit
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) = Unit
        }
        registration = listener
        runCatching {
            nsd.registerService(NsdServiceInfo().apply { serviceType = "_scooppos._tcp."; serviceName = this@LocalLink.serviceName; this.port = advertisedPort }, NsdManager.PROTOCOL_DNS_SD, listener)
        }.onFailure { registration = null }
    }
    @Synchronized fun stopAdvertising() { registration?.let { runCatching { nsd.unregisterService(it) } }; registration = null }

    @Synchronized
    private fun discover(token: String) {
        // Only one discovery runs at a time, and a blank token never starts one.
        if (discovery != null || token.isBlank()) return
        val expected = name(token)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) { stopDiscovery() }
            override fun onServiceLost(serviceInfo: NsdServiceInfo?) = Unit
            override fun onDiscoveryStarted(serviceType: String?) = Unit
            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) = Unit
            override fun onDiscoveryStopped(serviceType: String?) = Unit
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // The prefix match also accepts found services whose names carry extra text after
                // the expected name; all others are ignored.
                if (!serviceInfo.serviceName.startsWith(expected)) return
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) = Unit
                    // The resolved address replaces any gateway address taken in onAvailable.
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo?) { serviceInfo?.host?.hostAddress?.let { discoveredHost = it } }
                })
            }
        }
        discovery = listener
        runCatching { nsd.discoverServices("_scooppos._tcp.", NsdManager.PROTOCOL_DNS_SD, listener) }.onFailure { discovery = null }
    }
    @Synchronized private fun stopDiscovery() { discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }; discovery = null }
    /**
     * The service name is scoop- plus the first 8 bytes of the token's SHA-256 as 16 hex
     * characters, so both sides derive the same name without publishing the token.
     */
    companion object { private fun name(token: String) = "scoop-" + MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).take(8).joinToString("") { "%02x".format(it) } }
}
