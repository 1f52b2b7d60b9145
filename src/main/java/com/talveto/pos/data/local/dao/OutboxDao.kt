/*
 * Drives the outbox: messages are enqueued, read oldest first, marked per send attempt, then
 * deleted on acknowledgement or set aside by stamping quarantinedAt.
 */
package com.talveto.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talveto.pos.data.local.entity.OutboxEntity

@Dao
interface OutboxDao {
    /**
     * IGNORE leaves a conflicting existing row untouched, and Room then returns -1 instead of a
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueue(message: OutboxEntity): Long

    /**
     * Quarantined rows are skipped, so they are never retried.
     */
    @Query("SELECT * FROM outbox WHERE quarantinedAt IS NULL ORDER BY createdAt ASC")
    suspend fun pending(): List<OutboxEntity>

    @Query("UPDATE outbox SET attempts = attempts + 1, lastAttemptAt = :now WHERE messageId = :messageId")
    suspend fun markAttempt(messageId: String, now: Long)

    @Query("UPDATE outbox SET quarantinedAt = :now WHERE messageId = :messageId")
    suspend fun quarantine(messageId: String, now: Long)

    /**
     * Returns how many rows were deleted; 0 means no message had that id.
     */
    @Query("DELETE FROM outbox WHERE messageId = :messageId")
    suspend fun ackByMessageId(messageId: String): Int

    /**
     * Counts only rows that are not quarantined.
     */
    @Query("SELECT COUNT(*) FROM outbox WHERE quarantinedAt IS NULL")
    suspend fun count(): Int

    /**
     * Deletes quarantined rows too.
     */
    @Query("DELETE FROM outbox")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM outbox WHERE quarantinedAt IS NOT NULL")
    suspend fun quarantinedCount(): Int
}
