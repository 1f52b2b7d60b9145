package com.talveto.pos.network.client

import com.talveto.pos.network.ConnectionStatus
import com.talveto.pos.network.protocol.PosMessage
import java.util.UUID
import kotlinx.coroutines.channels.Channel

private suspend fun PosClient.replicateOrders(outgoing: Channel<PosMessage>) {
    // Observe recently-modified orders and stream them to the peer.
    orderRepository.observeModifiedOrders().collect { modified ->
        // Skip if not connected.
        if (_state.value.status != ConnectionStatus.CONNECTED) return@collect
        // Send at most 100 orders per batch.
        modified.chunked(100).forEach { chunk ->
            outgoing.send(
                PosMessage.ReplicaBatch(messageId = UUID.randomUUID().toString(), orders = chunk),
            )
        }
    }
}
