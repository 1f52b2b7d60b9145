/*
 * Reads and writes cash shifts: save inserts or overwrites by id, and active returns at most one
 * shift for a device whose closedAt is still null.
 */
package com.talveto.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talveto.pos.data.local.entity.CashShiftEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CashShiftDao {
    /**
     * REPLACE overwrites a row with the same id, so closing or updating a shift is another save.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(shift: CashShiftEntity)

    @Query("SELECT * FROM cash_shifts WHERE id = :id")
    suspend fun get(id: String): CashShiftEntity?

    @Query("SELECT * FROM cash_shifts WHERE deviceId = :deviceId AND closedAt IS NULL LIMIT 1")
    suspend fun active(deviceId: String): CashShiftEntity?

    @Query("SELECT * FROM cash_shifts ORDER BY openedAt DESC")
    fun observe(): Flow<List<CashShiftEntity>>

    /**
     * Returns every shift, archived ones included, in no set order.
     */
    @Query("SELECT * FROM cash_shifts")
    suspend fun all(): List<CashShiftEntity>
}
