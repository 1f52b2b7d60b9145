/*
 * Printer snapshot: status, device name, last error, pending job count, last printed order.
 */
package com.talveto.pos.printer

data class PrinterState(val status: PrinterStatus = PrinterStatus.DISCONNECTED, val deviceName: String? = null, val lastError: String? = null, val pendingJobs: Int = 0, val lastPrintedOrderNumber: Int? = null)
