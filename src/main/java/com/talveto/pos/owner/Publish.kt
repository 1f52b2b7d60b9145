/*
 * Serializable payload that pairs a MenuTransfer with an integer baseRevision, encoded together.
 */
package com.talveto.pos.owner

import com.talveto.pos.domain.model.MenuTransfer
import kotlinx.serialization.Serializable

@Serializable
data class Publish(val baseRevision: Int, val transfer: MenuTransfer)
