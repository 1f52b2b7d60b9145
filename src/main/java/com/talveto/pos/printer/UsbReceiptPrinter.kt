/*
 * A USB printer as listed: label, system device name, vendor and product IDs.
 */
package com.talveto.pos.printer

data class UsbReceiptPrinter(val name: String, val deviceName: String, val vendor: Int, val product: Int)
