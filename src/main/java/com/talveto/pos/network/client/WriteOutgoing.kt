package com.talveto.pos.network.client

import com.talveto.pos.network.protocol.BusinessLink
import com.talveto.pos.network.protocol.PosCodec
import com.talveto.pos.network.protocol.PosMessage
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

private suspend fun PosClient.writeOutgoing(
    outgoing: Channel<PosMessage>,
    business: BusinessLink,
    session: DefaultClientWebSocketSession,
) {
    // On business-account change or I/O failure, cancel the socket session
    // so the outer reconnect loop can run.
    try {
        // Ends only when the channel closes; after a failure, messages still queued are never
        // sent.
        for (msg in outgoing) {
            // Fail closed if the business account changed under an active connection.
            require(business == ownerSync.get().localBusiness()) {
                "Business account changed; reconnect both tablets."
            }
            session.send(Frame.Text(PosCodec.encode(msg)))
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a normal shutdown is not treated as a writer failure.
        throw e
    } catch (e: Throwable) {
        // Any other failure, including the failed require above, cancels the whole session.
        session.cancel(CancellationException("Connection writer failed", e))
    }
}
