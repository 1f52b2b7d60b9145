/*
 * Serializable record of a business string, a logo string defaulting to empty, and a revision
 * number.
 */
package com.talveto.pos.owner

import kotlinx.serialization.Serializable

@Serializable
data class BusinessProfile(
    val business: String,
    val logo: String = "",
    val revision: Int,
)
