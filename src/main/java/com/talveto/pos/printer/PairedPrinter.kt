/*
 * Name and MAC address of a paired Bluetooth printer, used when choosing which printer to connect
 * to.
 */
package com.talveto.pos.printer

data class PairedPrinter(val name: String, val macAddress: String)
