package com.talveto.pos.printer

import android.annotation.SuppressLint
import android.content.Context
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.DeviceConnection
import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.core.appJson
import com.talveto.pos.data.local.AppDatabase
import com.talveto.pos.data.local.entity.PrintJobEntity
import com.talveto.pos.data.local.mapper.toDomain
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.PosSettings
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.owner.ClientDiagnostics
import com.talveto.pos.owner.OwnerSync
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import timber.log.Timber

/**
 * Prints receipts through a persisted job queue drained by a background worker,
 * and lists attached USB and paired Bluetooth printers.
 */
@Singleton
class PrinterManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val formatter: ReceiptFormatter,
    private val ownerSync: OwnerSync,
    private val dispatchers: DispatcherProvider,
    private val db: AppDatabase,
) {

    private val connections = PrinterConnections(context)

    private val _state = MutableStateFlow(PrinterState())
    val state: StateFlow<PrinterState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the worker or the
     * count collector.
     */
    private val scope = CoroutineScope(SupervisorJob()) + dispatchers.io
    private val printMutex = Mutex()

    init {
        scope.launch {
            // Runs before the worker's first poll, so leftover jobs are already handled when
            // polling starts.
            db.printJobDao().recoverInterrupted()
            worker()
        }
        scope.launch {
            // Mirror the number of queued jobs into the state.
            db.printJobDao().observePendingCount().collect { n ->
                _state.update { it.copy(pendingJobs = n) }
            }
        }
    }

    // ---- enqueue & worker ---------------------------------------------------

    fun enqueue(order: Order) {
        scope.launch {
            // Unlike printNow's random id, this job is keyed by the order id.
            db.printJobDao().enqueue(PrintJobEntity(order.id, appJson.encodeToString(order), System.currentTimeMillis()))
        }
    }

    /**
     * Queues a print of the order's current stored state (falling back to the
     * given order) as a new job; any failure is returned as an [AppResult.Failure].
     */
    suspend fun printNow(order: Order, reprint: Boolean = true): AppResult<Unit> = try {
        // Re-read the order so the receipt is a verified snapshot, not whatever
        // JSON blob still sits in the queue.
        val fresh = db.orderDao().getOrder(order.id)?.toDomain() ?: order
        db.printJobDao().enqueue(
            PrintJobEntity(
                UUID.randomUUID().toString(),
                appJson.encodeToString(fresh),
                System.currentTimeMillis(),
                reprint = reprint
            )
        )
        // Success here means the job was queued, not printed. The worker prints it later.
        AppResult.Success(Unit)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Throwable) {
        AppResult.Failure(
            AppError.Unexpected(throwable.message ?: throwable::class.simpleName ?: "error", throwable)
        )
    }

    /** Give a recoverable failure (or an uncertain print) another chance. */
    suspend fun retryPending() {
        db.printJobDao().retryFailed()
    }

    /** Summarises the state and last error of each queued ticket. */
    suspend fun pendingSummary(): String = db.printJobDao().pending().joinToString("\n") { job ->
        val order = appJson.decodeFromString<Order>(job.orderJson)
        "#${order.orderNumber}: ${job.state.lowercase()}" +
            (job.error?.let { " — $it" } ?: "")
    }.ifBlank { "No receipts waiting." }

    /** Prints already-formatted text. */
    suspend fun printText(formattedText: String): AppResult<Unit> = withContext(dispatchers.io) {
        printMutex.withLock { sendText(settingsRepository.current(), formattedText) }
    }

    /**
     * Callers must hold printMutex. This keeps printText and queued jobs from opening two printer
     * connections at once.
     */
    private fun sendText(settings: PosSettings, text: String): AppResult<Unit> {
        // Report the printer's progress in the status row while the ticket is going out.
        _state.update { it.copy(status = PrinterStatus.CONNECTING, lastError = null) }
        var connection: DeviceConnection? = null
        return try {
            connection = connections.resolve(settings)
            _state.update {
                it.copy(
                    status = PrinterStatus.PRINTING,
                    deviceName = settings.printerName.ifBlank { settings.printerTransport.label }
                )
            }

            val paper = settings.printerPaperWidth
            val printer = EscPosPrinter(connection, paper.dpi, paper.widthMm, paper.charsPerLine)
            if (settings.printerAutoCut) printer.printFormattedTextAndCut(text)
            else printer.printFormattedText(text)

            _state.update { it.copy(status = PrinterStatus.CONNECTED, lastError = null) }
            AppResult.Success(Unit)
        } catch (throwable: CancellationException) {
            // Cancellation passes through untouched and is not reported as a printer failure.
            throw throwable
        } catch (throwable: Exception) {
            // Timeouts are recorded apart from other failures so the two can be told apart in
            // diagnostics.
            val timedOut = throwable is SocketTimeoutException
            ClientDiagnostics.record(
                context,
                if (timedOut) "printer_timeout" else "printer_unavailable"
            )
            // The status row falls back to a guidance message. The returned error uses its own
            // shorter fallback.
            val statusMessage = throwable.message ?: "Printing failed. Check the printer and connection."
            _state.update { it.copy(status = PrinterStatus.ERROR, lastError = statusMessage) }
            AppResult.Failure(AppError.Printer(throwable.message ?: "Printing failed", throwable))
        } finally {
            // A failed disconnect must not replace the print result. The connection is still null
            // if resolve threw.
            runCatching { connection?.disconnect() }
        }
    }

    // ---- device discovery ---------------------------------------------------

    /** USB receipt printers currently plugged in. */
    fun listUsbPrinters(): List<UsbReceiptPrinter> = connections.usbPrinters()

    /** Ask Android for permission to use a USB printer. */
    fun requestUsbAccess(printer: UsbReceiptPrinter) {
        connections.requestUsbAccess(printer)
    }

    /** Bonded (paired) Bluetooth devices, likely printers first, named or else shown by address. */
    @SuppressLint("MissingPermission")
    fun listPairedPrinters(): List<PairedPrinter> = try {
        // Sorting Booleans descending puts likely printers first. The stable sort keeps the bonded
        // order within each group. The check sees the address when a device has no name.
        connections.bluetoothDevices()
            .map { PairedPrinter(it.name ?: it.address, it.address) }
            .sortedByDescending { PrinterConnections.likelyPrinter(it.name) }
    } catch (throwable: Throwable) {
        // Any failure (e.g. missing permission): treat as empty, never crash.
        Timber.w(throwable, "listPairedPrinters failed")
        emptyList()
    }

    /**
     * Runs until the scope is cancelled. When the queue is empty it polls once a second. Jobs are
     * taken one at a time, so printing never overlaps within the worker.
     */
    private suspend fun worker() {
        while (true) {
            val job = db.printJobDao().next()
            if (job == null) {
                delay(1000)
                continue
            }
            try {
                // Decoding happens before the job is marked PRINTING, so an unreadable payload
                // goes straight to FAILED.
                val order = appJson.decodeFromString<Order>(job.orderJson)
                // The attempt count is bumped once per run. The outcome update below writes the
                // same value, so one run counts as one attempt.
                db.printJobDao().update(job.id, "PRINTING", job.attempts + 1, null)
                val result = doPrint(order, job.reprint)
                if (result is AppResult.Success) {
                    db.printJobDao().update(job.id, "DONE", job.attempts + 1, null)
                } else {
                    // A failed print may already have reached the printer, so it is
                    // marked uncertain rather than failed.
                    val message = (result as AppResult.Failure).error.message
                    db.printJobDao().update(job.id, "UNCERTAIN", job.attempts + 1, message)
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so shutdown stops the loop instead of marking the job
                // FAILED.
                throw throwable
            } catch (throwable: Throwable) {
                db.printJobDao().update(job.id, "FAILED", job.attempts + 1, throwable.message)
            }
        }
    }

    private suspend fun doPrint(order: Order, isReprint: Boolean): AppResult<Unit> = withContext(dispatchers.io) {
        printMutex.withLock {
            val settings = settingsRepository.current()
            // The formatter wraps to the same charsPerLine that the printer is built with, so
            // lines fit the paper.
            val receipt = formatter.format(
                order,
                settings.businessName,
                settings.currencySymbol,
                settings.collectionMessage,
                isReprint,
                settings.printerPaperWidth.charsPerLine,
                ownerSync.receiptUrl(order)
            )
            sendText(settings, receipt).also {
                // lastPrintedOrderNumber only moves forward after a successful send.
                if (it is AppResult.Success) _state.update { s -> s.copy(lastPrintedOrderNumber = order.orderNumber) }
            }
        }
    }

}
