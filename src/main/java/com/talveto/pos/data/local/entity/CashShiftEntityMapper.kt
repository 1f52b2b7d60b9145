/*
 * Turns a CashShift into its row, copying queryable fields into columns and the whole shift into
 * shiftJson.
 */
package com.talveto.pos.data.local.entity

import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.CashShift

fun CashShift.toCashEntity(archived: Boolean = false): CashShiftEntity = CashShiftEntity(
    id = id,
    deviceId = deviceId,
    openedAt = openedAt,
    closedAt = closedAt,
    archived = archived,
    shiftJson = appJson.encodeToString(CashShift.serializer(), this),
)
