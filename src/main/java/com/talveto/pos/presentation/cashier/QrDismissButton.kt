/*
 * Draws the QR dialog's Done button, which hides the dialog by setting the shared showQr flag to
 * false.
 */
package com.talveto.pos.presentation.cashier

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class QrDismissButton(
    private val showQr: MutableState<Boolean>
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // With no keys, the lambda is built on first composition and then reused.
        val onClick = remember { { showQr.value = false } }

        TextButton(onClick = onClick) { Text("Done") }
    }
}
