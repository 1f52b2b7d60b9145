/*
 * Room row for a print job, holding the order as JSON text.
 */
package com.talveto.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start as QUEUED with zero attempts.
 */
@Entity(tableName = "print_jobs")
data class PrintJobEntity(
    @PrimaryKey val id: String,
    val orderJson: String,
    val createdAt: Long,
    val state: String = "QUEUED",
    val attempts: Int = 0,
    val error: String? = null,
    val reprint: Boolean = false,
)
