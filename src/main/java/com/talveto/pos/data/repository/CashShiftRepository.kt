/*
 * Keeps each device's cash drawer shifts: it opens a shift with a float, adds cash-in and cash-out
 * movements, and closes the shift with a counted amount. Each public mutation runs through
 * perform, and each then reads the shift inside a Room transaction, requires that it is not
 * archived and that it belongs to the device id stored in settings. A repeated request with
 * identical details returns the stored shift instead of writing again. Timestamps are clamped so
 * no entry or close is earlier than the entry before it or the opening time.
 */
package com.talveto.pos.data.repository

import androidx.room.withTransaction
import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.Clock
import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.data.local.AppDatabase
import com.talveto.pos.data.local.entity.CashShiftEntity
import com.talveto.pos.data.local.entity.toCashEntity
import com.talveto.pos.domain.model.CashEntry
import com.talveto.pos.domain.model.CashEntryKind
import com.talveto.pos.domain.model.CashShift
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.security.OwnerAccess
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

@Singleton
class CashShiftRepository @Inject constructor(
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val clock: Clock,
    private val dispatchers: DispatcherProvider,
    private val access: OwnerAccess,
) {
    val shifts: Flow<List<CashShiftEntity>> = db.cashShiftDao().observe()

    /**
     * Moves work to the IO dispatcher and checks owner access before running the action. Failed
     * require and error calls become a Validation failure that carries their message, so those
     * messages are what the user sees. Cancellation is rethrown so the coroutine can still be
     * cancelled.
     */
    private suspend fun <T> perform(action: suspend () -> T): AppResult<T> =
        withContext(dispatchers.io) {
            try {
                access.requireOwner()
                AppResult.Success(action())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppResult.Failure(AppError.Validation(e.message ?: "Cash-up could not be saved."))
            }
        }

    suspend fun open(
        id: String,
        opening: Money,
        operator: String,
    ): AppResult<CashShift> = perform {
        require(id.isNotBlank() && opening.value >= 0 && operator.isNotBlank() && operator.trim().length <= 80) {
            "Enter an opening float and your name."
        }
        // On the first open the device id is blank, so a random UUID is generated and saved, then
        // read back for use below.
        settings.update { if (it.deviceId.isBlank()) it.copy(deviceId = UUID.randomUUID().toString()) else it }
        val deviceId = settings.current().deviceId
        db.withTransaction {
            // A retried open with the same id succeeds only if device, float and trimmed operator
            // all match. The stored shift is returned without another save.
            db.cashShiftDao().get(id)?.let {
                val existing = it.decode()
                require(!it.archived && existing.deviceId == deviceId && existing.openingFloat == opening && existing.openedBy == operator.trim()) {
                    "Opening request conflicts with an existing shift."
                }
                return@withTransaction existing
            }
            // Only one active shift per device, so a second open with a new id fails here.
            require(db.cashShiftDao().active(deviceId) == null) {
                "Close the current shift before opening another."
            }
            val shift = CashShift(
                id = id,
                deviceId = deviceId,
                openedAt = clock.now(),
                openingFloat = opening,
                openedBy = operator.trim(),
            ).also(CashShift::validate)
            db.cashShiftDao().save(shift.toCashEntity())
            shift
        }
    }

    suspend fun movement(
        shiftId: String,
        requestId: String,
        kind: CashEntryKind,
        amount: Money,
        reason: String,
    ): AppResult<CashShift> = perform {
        // Other entry kinds are rejected. This require has no message, so the failure carries the
        // default require text.
        require(kind == CashEntryKind.CASH_IN || kind == CashEntryKind.CASH_OUT)
        require(requestId.isNotBlank() && amount.value > 0 && reason.isNotBlank() && reason.trim().length <= 300) {
            "Enter a positive amount and a reason."
        }
        val deviceId = settings.current().deviceId
        db.withTransaction {
            val entity = db.cashShiftDao().get(shiftId) ?: error("Shift not found.")
            val shift = entity.decode()
            require(!entity.archived && shift.deviceId == deviceId) {
                "This shift belongs to a different or restored drawer."
            }
            // A reused requestId makes a retry return the shift unchanged when kind, amount and
            // trimmed reason match, and fails otherwise.
            shift.entries.firstOrNull { it.id == requestId }?.let {
                require(it.kind == kind && it.amount == amount && it.reason == reason.trim()) {
                    "Cash entry request conflicts with an existing entry."
                }
                return@withTransaction shift
            }
            // Checked after the duplicate lookup, so a retry of an entry that was recorded before
            // the shift closed still succeeds.
            require(shift.closedAt == null) { "This shift is already closed." }
            // The time is clamped to the last entry or the opening time. For example, if the clock
            // reads 100 and the last entry is at 120, the new entry is recorded at 120.
            val last = shift.entries.lastOrNull()
            CashEntry(
                id = requestId,
                kind = kind,
                amount = amount,
                recordedAt = max(clock.now(), last?.recordedAt ?: shift.openedAt),
                reason = reason.trim(),
            ).let { shift.copy(entries = shift.entries + it).also(CashShift::validate) }
                .also { db.cashShiftDao().save(it.toCashEntity()) }
        }
    }

    suspend fun close(
        id: String,
        reviewedEntryCount: Int,
        counted: Money,
        operator: String,
        note: String,
    ): AppResult<CashShift> = perform {
        require(counted.value >= 0 && operator.isNotBlank() && operator.trim().length <= 80 && note.trim().length <= 300) {
            "Enter counted cash and your name."
        }
        val deviceId = settings.current().deviceId
        db.withTransaction {
            val entity = db.cashShiftDao().get(id) ?: error("Shift not found.")
            val shift = entity.decode()
            require(!entity.archived && shift.deviceId == deviceId) {
                "This shift belongs to a different or restored drawer."
            }
            // Closing again with the same counted cash, trimmed operator and note returns the
            // stored shift. Any difference fails.
            if (shift.closedAt != null) {
                require(shift.countedCash == counted && shift.closedBy == operator.trim() && shift.closeNote == note.trim()) {
                    "This close has already been recorded with different details."
                }
                return@withTransaction shift
            }
            // The caller passes how many entries it reviewed. If it reviewed 3 but 4 are now
            // stored, the close fails until the shift is recounted.
            require(shift.entries.size == reviewedEntryCount) {
                "Cash changed while you counted. Go back, recount and review the updated shift."
            }
            val now = clock.now()
            val last = shift.entries.lastOrNull()
            // The close time is clamped the same way as entries, so it is never before the last
            // entry.
            shift.copy(
                closedAt = max(now, last?.recordedAt ?: shift.openedAt),
                countedCash = counted,
                closedBy = operator.trim(),
                closeNote = note.trim(),
            ).also(CashShift::validate).also { db.cashShiftDao().save(it.toCashEntity()) }
        }
    }

    companion object {
        /**
         * Returns without doing anything when the device has no active shift. Unlike the instance
         * methods, it uses no transaction and no owner check.
         */
        suspend fun recordLocalCash(db: AppDatabase, deviceId: String, entry: CashEntry) {
            val shift = db.cashShiftDao().active(deviceId)?.decode() ?: return
            shift.entries.firstOrNull { it.id == entry.id }?.let {
                // The timestamp is ignored in this comparison because the stored copy may have
                // been moved later by normalization. Every other field must match exactly.
                require(it.copy(recordedAt = entry.recordedAt) == entry)
                return
            }
            val last = shift.entries.lastOrNull()
            // Never record an entry earlier than the previous one.
            val normalizedEntry = entry.copy(recordedAt = maxOf(entry.recordedAt, last?.recordedAt ?: shift.openedAt))
            shift.copy(entries = shift.entries + normalizedEntry).also(CashShift::validate)
                .also { db.cashShiftDao().save(it.toCashEntity()) }
        }
    }
}
