/*
 * States a printer connection can report, from disconnected through error.
 */
package com.talveto.pos.printer

enum class PrinterStatus { DISCONNECTED, CONNECTING, CONNECTED, PRINTING, ERROR }
