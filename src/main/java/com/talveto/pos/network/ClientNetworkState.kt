/*
 * Immutable snapshot of a client connection, defaulting to disconnected with no error and nothing
 * pending.
 */
package com.talveto.pos.network

data class ClientNetworkState(
    val status: ConnectionStatus = ConnectionStatus.DISCONNECTED,
    val hostIp: String = "",
    val port: Int = 0,
    val lastError: String? = null,
    val pendingOutbox: Int = 0,
    val lastHeartbeatAt: Long = 0L,
)
