package com.talveto.pos.presentation.components

import androidx.compose.ui.graphics.Color
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.network.ConnectionStatus
import com.talveto.pos.presentation.theme.StatusCancelled as statusCancelled
import com.talveto.pos.presentation.theme.StatusCollected as statusCollected
import com.talveto.pos.presentation.theme.StatusNew as statusNew
import com.talveto.pos.presentation.theme.StatusPreparing as statusPreparing
import com.talveto.pos.presentation.theme.StatusReady as statusReady
import com.talveto.pos.printer.PrinterStatus

/**
 * Each when has no else branch, so a new enum constant fails to compile until it is mapped here.
 */
fun OrderStatus.color(): Color = when (this) {
    OrderStatus.NEW -> statusNew
    OrderStatus.PREPARING -> statusPreparing
    OrderStatus.READY -> statusReady
    OrderStatus.COLLECTED -> statusCollected
    OrderStatus.CANCELLED -> statusCancelled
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
 * Connection and printer states reuse the order-status palette. Connecting and reconnecting share
 * one color, and disconnected takes the collected color.
 */
fun ConnectionStatus.color(): Color = when (this) {
    ConnectionStatus.DISCONNECTED -> statusCollected
    ConnectionStatus.CONNECTING, ConnectionStatus.RECONNECTING -> statusPreparing
    ConnectionStatus.CONNECTED -> statusReady
    ConnectionStatus.ERROR -> statusCancelled
}

fun PrinterStatus.label(): String = when (this) {
    PrinterStatus.DISCONNECTED -> "Printer offline"
    PrinterStatus.CONNECTING -> "Printer connecting…"
    // Connected reads as the last print succeeding, and it shares the ready color with printing.
    PrinterStatus.CONNECTED -> "Last print OK"
    PrinterStatus.PRINTING -> "Printing…"
    PrinterStatus.ERROR -> "Printer error"
}

fun PrinterStatus.color(): Color = when (this) {
    PrinterStatus.DISCONNECTED -> statusCollected
    PrinterStatus.CONNECTING -> statusPreparing
    PrinterStatus.CONNECTED, PrinterStatus.PRINTING -> statusReady
    PrinterStatus.ERROR -> statusCancelled
}
