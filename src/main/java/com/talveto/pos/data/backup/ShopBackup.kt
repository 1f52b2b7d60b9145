package com.talveto.pos.data.backup

import com.talveto.pos.domain.model.CashShift
import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.PosSettings
import kotlinx.serialization.Serializable

/**
 * A snapshot of the shop's data: menu, settings, orders and cash shifts.
 */
@Serializable
data class ShopBackup(
    /** Version of the file format (1 by default). */
    val format: Int = 1,
    val createdAt: Long,
    /** The menu in the shape of [MenuTransfer]. */
    val menu: MenuTransfer,
    val settings: PosSettings,
    /** Order history. */
    val orders: List<Order>,
    /** Cash shifts. Empty by default, for backward compatibility. */
    val cashShifts: List<CashShift> = emptyList(),
)
