/*
 * Writes the shop's menu, business settings, synced orders and cash-drawer snapshots to a JSON
 * document at a content URI, and merges such a document back into local storage. Both operations
 * run on the IO dispatcher and require the owner first. Export reads orders and shifts inside one
 * database transaction, then serializes a format-5 ShopBackup. Restore reads and size-limits the
 * bytes, validates the whole backup before writing anything, applies shifts and orders in one
 * transaction, and only then replaces the menu and business settings.
 */
package com.talveto.pos.data.backup

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.room.withTransaction
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.core.appJson
import com.talveto.pos.data.local.AppDatabase
import com.talveto.pos.data.local.entity.toCashEntity
import com.talveto.pos.domain.model.BusinessLogo
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.OrderRepository
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.security.OwnerAccess
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext

@Singleton
class BackupManager @Inject constructor(@ApplicationContext private val context: Context, private val catalog: CatalogRepository, private val settings: SettingsRepository, private val orders: OrderRepository, private val db: AppDatabase, private val dispatchers: DispatcherProvider, private val access: OwnerAccess = OwnerAccess(context)) {
    suspend fun export(uri: Uri) = withContext(dispatchers.io) { access.requireOwner(); check(catalog.storageError.value == null) { "Menu needs recovery; original files were preserved." }
        // Orders are fetched in pages keyed by the last ID seen, starting from an empty cursor.
        // Any page whose size is not 100 ends the loop, so a final page of exactly 100 costs one
        // extra, empty fetch. Sharing the transaction with the shift read keeps orders and drawers
        // consistent.
        val syncedOrders = ArrayList<Order>(); val shifts = db.withTransaction { var page = orders.syncPage(""); while (true) { syncedOrders += page; val next = page.lastOrNull()?.id ?: ""; if (page.size != 100) break; page = orders.syncPage(next) }; db.cashShiftDao().all().map { it.decode() } }
        val backup = ShopBackup(5, System.currentTimeMillis(), catalog.exportMenu(), settings.current().businessOnly(), syncedOrders, shifts)
        // Mode "wt" truncates the destination, so a shorter backup leaves no trailing bytes from
        // an earlier file.
        val json = appJson.encodeToString(ShopBackup.serializer(), backup); val stream = context.contentResolver.openOutputStream(uri, "wt") ?: error("Cannot open backup destination"); stream.bufferedWriter(Charsets.UTF_8).use { it.write(json) } }
    /**
     * The 64 MiB cap is checked before each chunk is appended, so an oversized file fails without
     * being buffered in full.
     */
    suspend fun restore(uri: Uri) = withContext(dispatchers.io) { access.requireOwner(); val text = context.contentResolver.openInputStream(uri)?.use { input -> val bytes = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (true) { val read = input.read(buffer); if (read < 0) break; require(bytes.size() + read <= 64 * 1024 * 1024) { "Backup is too large." }; bytes.write(buffer, 0, read) }; bytes.toString(Charsets.UTF_8.name()) } ?: error("Cannot open backup"); val backup = appJson.decodeFromString(ShopBackup.serializer(), text)
        require(BusinessLogo.valid(backup.settings.businessLogo)) { "Invalid business logo" }
        // The photo checks cap total Base64 text at 16,000,000 characters and each decoded image
        // at 1,000,000 bytes.
        require(backup.format in 1..5) { "Unsupported backup version" }; require(backup.menu.menu.products.all { it.price.value >= 0 }) { "Invalid menu prices" }; require(backup.orders.map { it.id }.distinct().size == backup.orders.size) { "Duplicate order IDs" }; require(backup.menu.images.values.sumOf(String::length) <= 16_000_000) { "Backup photos too large" }; require(backup.menu.images.values.all { Base64.decode(it, Base64.DEFAULT).size <= 1_000_000 })
        require(backup.cashShifts.map { it.id }.distinct().size == backup.cashShifts.size) { "Duplicate drawer snapshots" }
        backup.cashShifts.forEach { it.validate() }
        // An existing snapshot may only differ by appended entries; a closed one must match exactly.
        db.withTransaction { backup.cashShifts.forEach { shift -> val existing = db.cashShiftDao().get(shift.id)?.decode(); if (existing == null) db.cashShiftDao().save(shift.toCashEntity(true)) else require(existing.copy(entries = emptyList()) == shift.copy(entries = emptyList()) && existing.entries.take(shift.entries.size) == shift.entries && (shift.closedAt == null || existing == shift)) { "Conflicting drawer snapshot; current cash-up was preserved." } }
            // Throwing inside the transaction rolls back every shift and order already written in
            // it.
            backup.orders.forEach { order -> val result = orders.upsertFromRemote(order); if (result !is AppResult.Success) throw IllegalStateException((result as AppResult.Failure).error.message.toString()) } }
        // Menu and settings change only after the transaction commits, but outside it. Only these
        // four business fields are copied. Every other current setting is kept.
        catalog.restoreMenu(backup.menu); settings.update { it.copy(businessName = backup.settings.businessName, businessLogo = backup.settings.businessLogo, currencySymbol = backup.settings.currencySymbol, collectionMessage = backup.settings.collectionMessage) } }
}
