/*
 * Room row for an outgoing message, with attempt counts, last failure and an optional quarantine
 * time.
 */
package com.talveto.pos.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per messageId.
 */
@Entity(
    tableName = "outbox",
    indices = [Index(value = ["messageId"], unique = true)],
)
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val messageId: String,
    val createdAt: Long,
    val payloadJson: String,
    val attempts: Int = 0,
    val lastAttemptAt: Long = 0,
    val failureReason: String? = null,
    val quarantinedAt: Long? = null,
)
