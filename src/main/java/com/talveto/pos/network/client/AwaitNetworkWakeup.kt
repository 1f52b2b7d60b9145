/*
 * Suspends the client until a value arrives on reconnectWakeups.
 */
package com.talveto.pos.network.client

private suspend fun PosClient.awaitNetworkWakeup() {
    reconnectWakeups.receive()
}
