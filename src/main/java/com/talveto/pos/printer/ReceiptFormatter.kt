/*
 * Turns an order or a sales report into printer markup text, one list entry per printed line,
 * joined with newlines at the end. Both builders follow one pattern: a local money helper bound to
 * the currency symbol, a dash rule exactly charsPerLine wide, and lines appended in print order.
 * Optional lines are skipped when their value is zero, blank or absent. Shop-entered text passes
 * through clean so it cannot break a line, and times are shown in the device's default zone.
 */
package com.talveto.pos.printer

import com.talveto.pos.domain.model.CollectionTicket
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.SalesReport
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject

/**
 * Lays out receipts and sales reports as the printer's formatted text: `[L]`/`[C]`/`[R]` columns,
 * `<b>`, `<font size='big'>` and `<qrcode>`, one printed line per text line.
 */
class ReceiptFormatter @Inject constructor() {

    /**
     * Lines appear in a fixed order: header, items with modifiers, note, totals, payment details,
     * refunds, collection message, code and thanks, so reordering the appends reorders the paper.
     */
    fun format(
        order: Order,
        businessName: String,
        currencySymbol: String,
        collectionMessage: String,
        isReprint: Boolean,
        charsPerLine: Int,
        receiptUrl: String?,
    ): String {
        fun money(value: Money) = value.format(currencySymbol)
        // The rule is as wide as the printer line, for example 32 dashes when charsPerLine is 32.
        val rule = "-".repeat(charsPerLine)
        val lines = mutableListOf("[C]<b><font size='big'>${clean(businessName)}</font></b>")
        if (isReprint) lines += "[C]<b>*** REPRINT ***</b>"
        lines += "[C]<font size='big'>Order #${order.orderNumber}</font>"
        lines += "[C]${time(order.createdAt)}"
        lines += rule
        order.items.forEach { item ->
            lines += "[L]${item.quantity} x ${clean(item.name)}[R]${money(item.lineTotal)}"
            // Modifier prices are per unit and already included in the line total.
            item.modifiers.forEach { modifier ->
                lines += "[L]  + ${clean(modifier.name)}" +
                    if (modifier.priceDelta == Money.ZERO) "" else " (${if (modifier.priceDelta.isPositive) "+" else ""}${money(modifier.priceDelta)})"
            }
        }
        // A null or blank note adds no line.
        order.note?.takeIf { it.isNotBlank() }?.let { lines += "[L]Note: ${clean(it)}" }
        lines += rule
        val payment = order.payment
        // Subtotal and Discount print only when a discount was given; otherwise TOTAL stands
        // alone.
        if (order.discount.isPositive) {
            lines += "[L]Subtotal[R]${money(order.subtotal)}"
            lines += "[L]Discount[R]-${money(order.discount)}"
        }
        if (payment != null && payment.tip.isPositive) lines += "[L]Tip[R]${money(payment.tip)}"
        lines += "[L]<b>TOTAL</b>[R]<b>${money(order.total)}</b>"
        // Without a payment snapshot only the order's chosen method prints; with one, the paid
        // amount, cash details and reference follow.
        if (payment == null) {
            lines += "[L]Payment: ${order.paymentMethod.label}"
        } else {
            lines += "[L]Paid by ${payment.method.label}[R]${money(payment.amount)}"
            // Cash received and Change appear only when a tendered amount was recorded, and the
            // change value is read from the payment rather than computed here.
            payment.cashTendered?.let {
                lines += "[L]Cash received[R]${money(it)}"
                lines += "[L]Change[R]${money(payment.change)}"
            }
            payment.reference?.takeIf { it.isNotBlank() }?.let { lines += "[L]Ref: ${clean(it)}" }
        }
        if (order.refunds.isNotEmpty()) lines += "[L]Refunded[R]-${money(order.refunded)}"
        lines += rule
        if (collectionMessage.isNotBlank()) lines += "[C]<b>${clean(collectionMessage)}</b>"
        // The online receipt link also carries the order id, so either code can be scanned at collection.
        // Orders without a ticket-shaped id (the settings test print) get no code.
        (receiptUrl ?: runCatching { CollectionTicket.encode(order) }.getOrNull())?.let {
            lines += "[C]<qrcode size='6'>$it</qrcode>"
        }
        lines += "[C]Thank you!"
        return lines.joinToString("\n")
    }

    /**
     * Gross sales, refunds, net sales, tips and average order always print, while discounts,
     * cancelled and legacy counts print only when above zero.
     */
    fun formatReport(report: SalesReport, businessName: String, currencySymbol: String, charsPerLine: Int): String {
        fun money(value: Money) = value.format(currencySymbol)
        val rule = "-".repeat(charsPerLine)
        val lines = mutableListOf(
            "[C]<b><font size='big'>${clean(businessName)}</font></b>",
            "[C]<b>SALES REPORT</b>",
            "[L]From[R]${time(report.startMillis)}",
            "[L]To[R]${time(report.endMillis)}",
            rule,
            "[L]Orders[R]${report.orderCount}",
            "[L]Items sold[R]${report.itemsSoldCount}",
            "[L]Gross sales[R]${money(report.grossSales)}",
        )
        if (report.discountTotal.isPositive) lines += "[L]Discounts[R]-${money(report.discountTotal)}"
        lines += "[L]Refunds[R]${money(report.refundTotal)}"
        lines += "[L]<b>Net sales</b>[R]<b>${money(report.netSales)}</b>"
        lines += "[L]Tips[R]${money(report.tips)}"
        lines += "[L]Average order[R]${money(report.averageOrderValue)}"
        if (report.cancelledCount > 0) lines += "[L]Cancelled[R]${report.cancelledCount}"
        if (report.legacyOrderCount > 0) lines += "[L]Legacy orders[R]${report.legacyOrderCount}"
        lines += rule
        // The footer stamps the moment of printing, not the report range.
        lines += "[C]Printed ${time(System.currentTimeMillis())}"
        return lines.joinToString("\n")
    }

    /** Line breaks in shop text would end the printed line early, so they become spaces. */
    private fun clean(text: String) = text.replace(Regex("\\s+"), " ").trim()

    /**
     * Epoch milliseconds are shown in the system default zone, read once when the companion
     * formatter is built.
     */
    private fun time(millis: Long) = TIME.format(Instant.ofEpochMilli(millis))

    private companion object {
        // The pattern gives day, short month name, four-digit year and 24-hour time.
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm").withZone(ZoneId.systemDefault())
    }
}
