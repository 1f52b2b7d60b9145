/*
 * Resets the retry counter and marks the client CONNECTING for the new address before running the
 * socket session.
 */
package com.talveto.pos.network.client

import com.talveto.pos.network.ConnectionStatus
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

private suspend fun PosClient.connectionSession(
    session: DefaultClientWebSocketSession,
    attempt: Ref.IntRef,
    address: String,
) {
    attempt.element = 0
    // Clearing lastError drops any error left from an earlier attempt.
    _state.update { it.copy(status = ConnectionStatus.CONNECTING, hostIp = address, lastError = null) }
    session.runSession()
}
