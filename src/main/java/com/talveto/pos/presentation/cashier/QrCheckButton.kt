/*
 * Draws the QR dialog's check button, which calls the view model's payment check through a
 * remembered action.
 */
package com.talveto.pos.presentation.cashier

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talveto.pos.owner.QrPaymentState

internal class QrCheckButton(
    private val vm: CashierViewModel,
    private val qrPayment: State<QrPaymentState>
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // remember(vm) reuses one action instance until the view model changes.
        val onClick = remember(vm) { CheckQrPaymentAction(vm) }

        // Clickable only while a payment is pending and no check is already running.
        TextButton(
            onClick = onClick,
            enabled = !qrPayment.value.busy && qrPayment.value.pending != null
        ) { Text(if (qrPayment.value.busy) "Checking…" else "Check Payment") }
    }
}
