/*
 * Keeps one row, at id 0, holding a day key and the last order number handed out.
 */
package com.talveto.pos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "order_counter")
data class OrderCounterEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    val dayKey: String,
    val lastNumber: Int,
) {
    companion object {
        const val SINGLETON_ID = 0
    }
}
