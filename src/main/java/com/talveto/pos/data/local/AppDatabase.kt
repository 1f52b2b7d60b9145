/*
 * Declares the Room database that holds orders, their items, a daily order counter, the sync
 * outbox, the print queue and cash shifts, and hands out a DAO for each. Moving from schema 1 to 5
 * takes the four migrations in the companion in order, each adding only what its step introduced.
 * The print-queue DAO is built once, lazily, from this database instead of being an abstract
 * accessor.
 */
package com.talveto.pos.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.talveto.pos.data.local.dao.CashShiftDao
import com.talveto.pos.data.local.dao.OrderDao
import com.talveto.pos.data.local.dao.OutboxDao
import com.talveto.pos.data.local.dao.PrintJobDao
import com.talveto.pos.data.local.dao.PrintJobDao_Impl
import com.talveto.pos.data.local.entity.CashShiftEntity
import com.talveto.pos.data.local.entity.OrderCounterEntity
import com.talveto.pos.data.local.entity.OrderEntity
import com.talveto.pos.data.local.entity.OrderItemEntity
import com.talveto.pos.data.local.entity.OutboxEntity
import com.talveto.pos.data.local.entity.PrintJobEntity

/**
 * Version 5 must match the highest target of the migration chain below, or an upgrade from an
 * older install has no path.
 */
@Database(
    entities = [
        OrderEntity::class,
        OrderItemEntity::class,
        OrderCounterEntity::class,
        OutboxEntity::class,
        PrintJobEntity::class,
        CashShiftEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun orderDao(): OrderDao
    abstract fun outboxDao(): OutboxDao
    // The print queue's DAO is the hand-written PrintJobDao_Impl, so Room must not generate one.
    private val printJobs by lazy { PrintJobDao_Impl(this) }
    /**
     * Returns the same lazily built instance on every call.
     */
    fun printJobDao(): PrintJobDao = printJobs
    abstract fun cashShiftDao(): CashShiftDao

    companion object {
        /**
         * Creates print_jobs with the columns PrintJobEntity maps.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS print_jobs " +
                        "(id TEXT NOT NULL PRIMARY KEY, orderJson TEXT NOT NULL, " +
                        "createdAt INTEGER NOT NULL, state TEXT NOT NULL, attempts INTEGER NOT NULL, " +
                        "error TEXT, reprint INTEGER NOT NULL)",
                )
            }
        }

        /**
         * refundsJson is NOT NULL, so it needs a DEFAULT for rows that already exist; '[]' matches
         * the entity's default.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE orders ADD COLUMN paymentJson TEXT")
                db.execSQL("ALTER TABLE orders ADD COLUMN refundsJson TEXT NOT NULL DEFAULT '[]'")
            }
        }

        /**
         * Creates cash_shifts; closedAt stays nullable because an open shift has none.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cash_shifts " +
                        "(id TEXT NOT NULL PRIMARY KEY, deviceId TEXT NOT NULL, " +
                        "openedAt INTEGER NOT NULL, closedAt INTEGER, archived INTEGER NOT NULL, " +
                        "shiftJson TEXT NOT NULL)",
                )
            }
        }

        /**
         * Both new outbox columns are nullable, so existing rows come out with quarantinedAt null
         * and stay pending. The index name follows Room's index_<table>_<column> naming, which
         * matches the Index("createdAt") on OrderEntity.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE outbox ADD COLUMN failureReason TEXT")
                db.execSQL("ALTER TABLE outbox ADD COLUMN quarantinedAt INTEGER")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_orders_createdAt ON orders (createdAt)")
            }
        }
    }
}
