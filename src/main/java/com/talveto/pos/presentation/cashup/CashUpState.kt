package com.talveto.pos.presentation.cashup

import com.talveto.pos.data.local.entity.CashShiftEntity
import com.talveto.pos.domain.model.CashShift

/** UI state for the cash-up screen. */
data class CashUpState(
    val rows: List<CashShiftEntity> = emptyList(),
    val deviceId: String = "",
    val currency: String = "R",
    val busy: Boolean = false,
    val message: String? = null,
) {
    /** The shift currently open on this device. Archived rows don't count. */
    val active: CashShift?
        get() = rows.firstOrNull { !it.archived && it.deviceId == deviceId && it.closedAt == null }?.decode()
}
