/*
 * Role this device plays; UNSET is neither host nor client.
 */
package com.talveto.pos.domain.model

enum class DeviceRole {
    UNSET,
    CASHIER_HOST,
    KITCHEN_CLIENT;

    val isHost: Boolean get() = this == CASHIER_HOST
    val isClient: Boolean get() = this == KITCHEN_CLIENT
}
