/*
 * Sends a ping every five seconds, flushes the outbox while CONNECTED, and closes the session once
 * no pong is recorded for over fifteen seconds, then returns.
 */
package com.talveto.pos.network.client

import com.talveto.pos.network.ConnectionStatus
import com.talveto.pos.network.protocol.PosMessage
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

private suspend fun PosClient.heartbeat(
    scope: CoroutineScope,
    outgoing: Channel<PosMessage>,
    session: DefaultClientWebSocketSession,
) {
    while (scope.isActive) {
        // Use trySend so that a full buffer drops the ping
        // instead of blocking the loop.
        outgoing.trySend(PosMessage.Ping(clock.now()))
        delay(5_000L)
        if (_state.value.status == ConnectionStatus.CONNECTED) flushOutbox(outgoing)
        // Example: now 20_000 and lastPongAt 4_000 give 16_000, over the limit, so the session
        // closes.
        if (clock.now() - lastPongAt > 15_000L) {
            Timber.w("Heartbeat timeout — closing to trigger reconnect")
            // Any failure while closing is ignored, and the loop still returns.
            runCatching {
                session.close(CloseReason(CloseReason.Codes.GOING_AWAY, "heartbeat timeout"))
            }
            return
        }
    }
}
