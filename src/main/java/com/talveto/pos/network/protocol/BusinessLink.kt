/*
 * Serializable record of an owner id and an origin, both optional when decoded.
 */
package com.talveto.pos.network.protocol

import kotlinx.serialization.Serializable

@Serializable
data class BusinessLink(
    val ownerId: String = "",
    val origin: String = "",
)
