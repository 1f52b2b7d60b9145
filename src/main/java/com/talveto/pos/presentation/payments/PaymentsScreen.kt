/*
 * Shows the payments screen and, when an order is selected, a refund dialog over it. The view
 * model's UI state is collected once, and its State object is handed down together with a saveable
 * selection holder. This lets the content, the dialog and RefundButton read the same state and the
 * same selected id. The dialog appears only while that id matches an order in the current state,
 * and it closes when the id is reset to null. Its fields are remembered per order id, so picking
 * another order starts them afresh.
 */
package com.talveto.pos.presentation.payments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.domain.model.Money
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

@Composable
fun PaymentsScreen(
    onBack: () -> Unit,
    onCashUp: () -> Unit = {},
    model: PaymentsViewModel = hiltViewModel(),
) {
    // The State object is kept, not only its value, because PaymentsScreenContent and RefundButton
    // are given it to read themselves.
    val ui = model.ui.collectAsStateWithLifecycle()
    val state by ui
    // Being saveable, the selected id survives configuration changes. The holder is passed down so
    // children can change the selection.
    val selection = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId: String? by selection
    // This is null when nothing is selected or the chosen order is no longer in state.orders. In
    // that case no dialog is drawn, though selectedId may still hold the old id.
    val selected = state.orders.firstOrNull { it.id == selectedId }
    // The pattern and zone are built once per composition, so the system zone is read when the
    // screen first composes.
    val formatter = remember {
        DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm").withZone(ZoneId.systemDefault())
    }

    Surface {
        PaymentsScreenContent(
            onBack = onBack,
            onCashUp = onCashUp,
            state = ui,
            dateFormat = formatter,
            selectedId = selection,
        )
    }

    if (selected != null) {
        // This is keyed on the order id, so switching from one order to another refills the amount
        // with the new order's refundable value.
        var amountText by rememberSaveable(selected.id) {
            mutableStateOf(selected.refundable.format(""))
        }
        val reason = rememberSaveable(selected.id) { mutableStateOf("") }
        val reference = rememberSaveable(selected.id) { mutableStateOf("") }
        val confirmed = rememberSaveable(selected.id) { mutableStateOf(false) }
        // Stable per-order id so a retried refund is not applied twice
        val requestId = rememberSaveable(selected.id) { UUID.randomUUID().toString() }
        // Parsed again on every recomposition. Confirm stays disabled unless this is positive and
        // within the refundable amount, the box is checked, a reason is given and nothing is busy.
        val value = Money.parse(amountText)

        // Tapping outside the dialog or pressing back is ignored while a request is busy, which
        // keeps the dialog open until that request finishes.
        AlertDialog(
            onDismissRequest = { if (!state.busy) selectedId = null },
            title = { Text("Refund #${selected.orderNumber}") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Available ${selected.refundable.format(state.currency)} · return via ${selected.paymentMethod.label}")
                    OutlinedTextField(value = amountText, onValueChange = { amountText = it }, enabled = !state.busy, label = { Text("Amount") }, singleLine = true)
                    // The reason is capped at 300 characters, so longer pasted text is cut off.
                    OutlinedTextField(value = reason.value, onValueChange = { reason.value = it.take(300) }, enabled = !state.busy, label = { Text("Reason") })
                    OutlinedTextField(value = reference.value, onValueChange = { reference.value = it.take(100) }, enabled = !state.busy, label = { Text("Reference or receipt number") }, singleLine = true)
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(checked = confirmed.value, onCheckedChange = { confirmed.value = it }, enabled = !state.busy)
                        Text("I have returned this amount to the customer")
                    }
                    // Any state message, such as a result or error, is shown inside the dialog.
                    state.message?.let { Text(it) }
                }
            },
            confirmButton = {
                RefundButton(selected, requestId, value, reference, reason, confirmed, ui, model, selection)
            },
            dismissButton = {
                TextButton(enabled = !state.busy, onClick = { selectedId = null }) { Text("Cancel") }
            },
        )
    }
}
