/*
 * Serializable bundle pairing menu data with a string-keyed image map, empty by default.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MenuTransfer(
    val menu: MenuData,
    val images: Map<String, String> = emptyMap()
)
