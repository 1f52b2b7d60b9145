package com.talveto.pos.presentation.cashier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.owner.QrPaymentState
import com.talveto.pos.presentation.components.QrImage

/**
 * Shows the provider's pay link as a QR code for the pending attempt, with the sync's latest word
 * on it. Closing the dialog leaves the attempt pending, so it can be checked later.
 */
@Composable
fun QrPaymentDialog(qr: State<QrPaymentState>, vm: CashierViewModel, showQr: MutableState<Boolean>, currencySymbol: String) {
    val state = qr.value
    AlertDialog(
        onDismissRequest = { showQr.value = false },
        title = { Text("QR payment") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                state.pending?.let { Text("Order total ${it.total.format(currencySymbol)}") }
                state.url?.let { QrImage(it, Modifier.size(240.dp), "Payment QR code") }
                if (state.busy) CircularProgressIndicator()
                state.message?.let { Text(it) }
                state.paid?.let { Text("Order #${it.orderNumber} is paid.") }
            }
        },
        confirmButton = { QrCheckButton(vm, qr)() },
        dismissButton = { QrDismissButton(showQr)() },
    )
}
