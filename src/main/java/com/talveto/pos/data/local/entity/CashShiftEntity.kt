/*
 * Stores a cash shift as JSON in shiftJson, with id, device and timestamps copied into columns for
 * the DAO queries; decode rebuilds the domain object from the JSON alone.
 */
package com.talveto.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.CashShift

@Entity(tableName = "cash_shifts")
data class CashShiftEntity(
    @PrimaryKey val id: String,
    val deviceId: String,
    val openedAt: Long,
    val closedAt: Long?,
    val archived: Boolean,
    val shiftJson: String,
) {
    fun decode(): CashShift = appJson.decodeFromString(CashShift.serializer(), shiftJson)
}
