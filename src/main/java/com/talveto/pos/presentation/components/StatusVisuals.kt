/*
 * Maps order, connection and printer states to a display label and a theme color, giving each enum
 * a label() and a color() extension. Each is an exhaustive when over its enum, so a new constant
 * will not compile until it gets both here.
 */
package com.talveto.pos.presentation.components

import androidx.compose.ui.graphics.Color
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.network.ConnectionStatus
import com.talveto.pos.presentation.theme.StatusCancelled
import com.talveto.pos.presentation.theme.StatusCollected
import com.talveto.pos.presentation.theme.StatusNew
import com.talveto.pos.presentation.theme.StatusPreparing
import com.talveto.pos.presentation.theme.StatusReady
import com.talveto.pos.printer.PrinterStatus

/**
 * Each order status has its own theme color, unlike the connection and printer maps, which fold
 * several states onto one color.
 */
fun OrderStatus.color(): Color = when (this) {
    OrderStatus.NEW -> StatusNew
    OrderStatus.PREPARING -> StatusPreparing
    OrderStatus.READY -> StatusReady
    OrderStatus.COLLECTED -> StatusCollected
    OrderStatus.CANCELLED -> StatusCancelled
}

fun OrderStatus.label(): String = when (this) {
    OrderStatus.NEW -> "New"
    OrderStatus.PREPARING -> "Preparing"
    OrderStatus.READY -> "Ready"
    OrderStatus.COLLECTED -> "Collected"
    OrderStatus.CANCELLED -> "Cancelled"
}

fun ConnectionStatus.label(): String = when (this) {
    ConnectionStatus.DISCONNECTED -> "Disconnected"
    ConnectionStatus.CONNECTING -> "Connecting…"
    ConnectionStatus.CONNECTED -> "Connected"
    ConnectionStatus.RECONNECTING -> "Reconnecting…"
    ConnectionStatus.ERROR -> "Error"
}

/**
 * Connection states reuse the order palette: disconnected takes the collected color, both
 * in-progress states take preparing, connected takes ready and error takes cancelled.
 */
fun ConnectionStatus.color(): Color = when (this) {
    ConnectionStatus.DISCONNECTED -> StatusCollected
    ConnectionStatus.CONNECTING, ConnectionStatus.RECONNECTING -> StatusPreparing
    ConnectionStatus.CONNECTED -> StatusReady
    ConnectionStatus.ERROR -> StatusCancelled
}

fun PrinterStatus.label(): String = when (this) {
    PrinterStatus.DISCONNECTED -> "Printer offline"
    PrinterStatus.CONNECTING -> "Printer connecting…"
    // CONNECTED is shown as "Last print OK", and in color() below it takes the same ready color as
    // PRINTING.
    PrinterStatus.CONNECTED -> "Last print OK"
    PrinterStatus.PRINTING -> "Printing…"
    PrinterStatus.ERROR -> "Printer error"
}

fun PrinterStatus.color(): Color = when (this) {
    PrinterStatus.DISCONNECTED -> StatusCollected
    PrinterStatus.CONNECTING -> StatusPreparing
    PrinterStatus.CONNECTED, PrinterStatus.PRINTING -> StatusReady
    PrinterStatus.ERROR -> StatusCancelled
}
