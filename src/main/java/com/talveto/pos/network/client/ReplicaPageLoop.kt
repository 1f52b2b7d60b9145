/*
 * Runs a polling loop that waits 30 seconds and then keeps asking for a replica page through the
 * outgoing channel every 30 seconds, until the scope is no longer active.
 */
package com.talveto.pos.network.client

import com.talveto.pos.network.ConnectionStatus
import com.talveto.pos.network.protocol.PosMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Every 30 seconds, requests a replica page while connected and no replica message is pending.
 */
internal suspend fun PosClient.replicaPageLoop(
    scope: CoroutineScope,
    outgoing: Channel<PosMessage>,
) {
    if (!scope.isActive) return
    delay(30_000L)
    while (true) {
        // This round is skipped while replicaMessageId is set or the status is anything but
        // CONNECTED, and the check repeats 30 seconds later.
        if (replicaMessageId == null && _state.value.status == ConnectionStatus.CONNECTED) {
            sendReplicaPage(outgoing, "")
        }
        if (!scope.isActive) return
        delay(30_000L)
    }
}
