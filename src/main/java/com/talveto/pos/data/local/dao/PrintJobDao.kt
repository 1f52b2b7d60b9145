package com.talveto.pos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talveto.pos.data.local.entity.PrintJobEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PrintJobDao {
    /**
     * Enqueueing an existing id leaves the stored job untouched, so a repeat never resets its state.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueue(job: PrintJobEntity)

    /**
     * States are plain strings ('QUEUED', 'PRINTING', 'DONE', 'UNCERTAIN', 'FAILED'), and writers
     * must use exactly these values.
     */
    @Query("SELECT * FROM print_jobs WHERE state != 'DONE' ORDER BY createdAt")
    suspend fun pending(): List<PrintJobEntity>

    @Query("SELECT * FROM print_jobs WHERE state = 'QUEUED' ORDER BY createdAt LIMIT 1")
    suspend fun next(): PrintJobEntity?

    @Query("UPDATE print_jobs SET state = :state, attempts = :attempts, error = :error WHERE id = :id")
    suspend fun update(id: String, state: String, attempts: Int, error: String?)

    /**
     * A job still 'PRINTING' was cut off mid-print: it is parked as 'UNCERTAIN', not requeued.
     */
    @Query("UPDATE print_jobs SET state = 'UNCERTAIN', error = 'Printing was interrupted. Check the paper before retrying.' WHERE state = 'PRINTING'")
    suspend fun recoverInterrupted()

    /**
     * Failed and uncertain jobs are queued again as reprints, with their attempts reset.
     */
    @Query("UPDATE print_jobs SET state = 'QUEUED', attempts = 0, reprint = 1, error = NULL WHERE state IN ('FAILED','UNCERTAIN')")
    suspend fun retryFailed()

    /**
     * Counts every job not yet 'DONE'.
     */
    @Query("SELECT COUNT(*) FROM print_jobs WHERE state != 'DONE'")
    fun observePendingCount(): Flow<Int>
}
