/*
 * Immutable server snapshot, defaulting to stopped with no clients and no error.
 */
package com.talveto.pos.network

data class ServerNetworkState(
    val isRunning: Boolean = false,
    val port: Int = 0,
    val connectedClients: Int = 0,
    val lastError: String? = null,
)
