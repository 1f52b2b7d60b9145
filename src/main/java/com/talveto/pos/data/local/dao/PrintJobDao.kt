/*
 * Manages the print queue as rows moving among the states 'pending', 'printing' and 'failed',
 * picked oldest createdAt first.
 */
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
     * Enqueueing an existing id replaces the whole row, including its state and attempts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(job: PrintJobEntity)

    @Query("SELECT * FROM print_jobs WHERE state = 'pending' ORDER BY createdAt ASC")
    suspend fun pending(): List<PrintJobEntity>

    /**
     * Same filter and order as pending(), limited to the head of the queue.
     */
    @Query("SELECT * FROM print_jobs WHERE state = 'pending' ORDER BY createdAt ASC LIMIT 1")
    suspend fun next(): PrintJobEntity?

    @Query("UPDATE print_jobs SET state = :state, attempts = :attempts, error = :error WHERE id = :id")
    suspend fun update(id: String, state: String, attempts: Int, error: String?)

    /**
     * Jobs left in 'printing' go back to 'pending', so next() picks them up again.
     */
    @Query("UPDATE print_jobs SET state = 'pending' WHERE state = 'printing'")
    suspend fun recoverInterrupted()

    /**
     * Clears the error but leaves attempts as they were.
     */
    @Query("UPDATE print_jobs SET state = 'pending', error = NULL WHERE state = 'failed'")
    suspend fun retryFailed()

    /**
     * Counts printing jobs as well as pending ones, so a job in progress still shows as
     * outstanding.
     */
    @Query("SELECT COUNT(*) FROM print_jobs WHERE state = 'pending' OR state = 'printing'")
    fun observePendingCount(): Flow<Int>
}
