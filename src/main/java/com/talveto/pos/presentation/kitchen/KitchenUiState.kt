/*
 * Holds one immutable snapshot for the kitchen board: preparing, ready and history orders, network
 * state, display settings, an optional message and the selected screen mode.
 */
package com.talveto.pos.presentation.kitchen

import com.talveto.pos.domain.model.Order
import com.talveto.pos.network.ClientNetworkState
import com.talveto.pos.network.ConnectionStatus

/** Which view fills the kitchen board below its top bar. */
enum class KitchenScreenMode { LIVE, HISTORY, PERFORMANCE }

data class KitchenUiState(
    val preparing: List<Order> = emptyList(),
    val ready: List<Order> = emptyList(),
    val history: List<Order> = emptyList(),
    val connection: ClientNetworkState = ClientNetworkState(),
    val currencySymbol: String = "R",
    val soundEnabled: Boolean = true,
    val hostIp: String = "",
    val isHost: Boolean = false,
    val localMode: Boolean = false,
    val message: String? = null,
    val screen: KitchenScreenMode = KitchenScreenMode.LIVE,
    /** The business name this tablet works for. */
    val locationName: String = "",
) {
    /**
     * Computed on every read from connection, so it never goes stale; any status but CONNECTED
     * gives false.
     */
    val connected: Boolean get() = connection.status == ConnectionStatus.CONNECTED
}
