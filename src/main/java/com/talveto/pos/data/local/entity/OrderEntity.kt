/*
 * One row per order; the createdAt index matches the one MIGRATION_4_5 creates, and the defaults
 * for paymentJson and refundsJson match what MIGRATION_2_3 gives existing rows.
 */
package com.talveto.pos.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "orders",
    indices = [Index("createdAt")],
)
data class OrderEntity(
    @PrimaryKey val id: String,
    val orderNumber: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val status: String,
    val paymentMethod: String,
    val discountCents: Long,
    val note: String?,
    val version: Long,
    val paymentJson: String? = null,
    val refundsJson: String = "[]",
)
