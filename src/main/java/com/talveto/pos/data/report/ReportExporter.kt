/*
 * Produces CSV files for a sales report and for a cash shift and saves them to the shared
 * Downloads collection through MediaStore. Each export method builds its rows as lists of strings,
 * formatting every amount with an empty currency so cells hold bare numbers such as 12.50, then
 * passes them to save. save quotes cells, joins rows, writes the file on the IO dispatcher and
 * returns either the file name or a Failure built from whatever was thrown.
 */
package com.talveto.pos.data.report

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import com.talveto.pos.core.AppError
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.domain.model.CashShift
import com.talveto.pos.domain.model.CashEntryKind
import com.talveto.pos.domain.model.SalesReport
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.withContext

/** Writes a sales report or a cash shift as CSV into Downloads; the result is the file's name. */
class ReportExporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dispatchers: DispatcherProvider,
) {
    /**
     * The currency is written once in its own row; amount cells carry none.
     */
    suspend fun exportCsv(report: SalesReport, businessName: String, currency: String): AppResult<String> {
        val rows = listOf(
            listOf("Business", businessName),
            listOf("From", time(report.startMillis)),
            listOf("To", time(report.endMillis)),
            listOf("Currency", currency),
            listOf("Orders", report.orderCount.toString()),
            listOf("Cancelled", report.cancelledCount.toString()),
            listOf("Gross sales", report.grossSales.format("")),
            listOf("Discounts", report.discountTotal.format("")),
            listOf("Refunds", report.refundTotal.format("")),
            listOf("Net sales", report.netSales.format("")),
            listOf("Tips", report.tips.format("")),
            listOf("Average order", report.averageOrderValue.format("")),
        )
        // The file name uses the local calendar days of the range's start and end, in yyyy-MM-dd
        // form.
        return save("sales-${day(report.startMillis)}-to-${day(report.endMillis)}.csv", rows)
    }

    suspend fun exportCashShift(shift: CashShift, businessName: String, currency: String): AppResult<String> {
        // Mutable because total rows, summary rows and one row per entry are appended below.
        val rows: MutableList<List<String>> = mutableListOf(
            listOf("Business", businessName),
            listOf("Shift", shift.id),
            listOf("Opened", time(shift.openedAt), shift.openedBy),
            listOf("Closed", shift.closedAt?.let(::time).orEmpty(), shift.closedBy.orEmpty()),
            listOf("Currency", currency),
            listOf("Opening float", shift.openingFloat.format("")),
        )
        // One total row per CashEntryKind in enum order, so a newly added kind shows up without
        // changes here.
        CashEntryKind.entries.forEach { rows.add(listOf("Total ${it.name}", shift.total(it).format(""))) }
        rows.add(listOf("Expected cash", shift.expected.format("")))
        // A shift that is still open has no count, difference or close note; those cells stay
        // empty instead of showing zero.
        rows.add(listOf("Counted cash", shift.countedCash?.format("").orEmpty()))
        rows.add(listOf("Difference", shift.difference?.format("").orEmpty()))
        rows.add(listOf("Close note", shift.closeNote.orEmpty()))
        // An empty row, written as an empty line, separates the summary from the entry table.
        rows.add(listOf())
        rows.add(listOf("Time", "Kind", "Amount", "Reason", "Order"))
        shift.entries.forEach { rows.add(listOf(time(it.recordedAt), it.kind.name, it.amount.format(""), it.reason, it.orderId.orEmpty())) }
        // The first eight characters of the shift id keep two cash-ups opened on the same day
        // apart in their file names.
        return save("cash-up-${day(shift.openedAt)}-${shift.id.take(8)}.csv", rows)
    }

    /**
     * Runs on the IO dispatcher because the content resolver calls block.
     */
    private suspend fun save(name: String, rows: List<List<String>>): AppResult<String> = withContext(dispatchers.io) {
        runCatching {
            // Rows end with CRLF, including one after the last row.
            val text = rows.joinToString("\r\n") { row -> row.joinToString(",", transform = ::cell) } + "\r\n"
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                // IS_PENDING keeps the new file hidden from other apps until it is cleared once
                // the write is done.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // insert returns null when the collection cannot take the row; checkNotNull turns that
            // into an exception that runCatching reports as a Failure.
            val uri = checkNotNull(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)) { "Downloads is not available." }
            // toByteArray encodes the text as UTF-8.
            checkNotNull(resolver.openOutputStream(uri)) { "Downloads is not available." }.use { it.write(text.toByteArray()) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            name
        }.fold({ AppResult.Success(it) }) { AppResult.Failure(AppError.Unexpected(it.message ?: it::class.simpleName ?: "error", it)) }
    }

    /** Quotes a cell that holds a comma, quote or line break. */
    private fun cell(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + value.replace("\"", "\"\"") + "\"" else value

    /**
     * Device time zone, minute precision.
     */
    private fun time(millis: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
    /**
     * Local calendar day as yyyy-MM-dd, used only in file names.
     */
    private fun day(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString()
}
