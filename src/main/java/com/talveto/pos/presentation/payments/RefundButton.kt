/*
 * Shows the button that records a refund of amount against order through viewModel, and clears
 * selectedId when the view model calls back.
 */
package com.talveto.pos.presentation.payments

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Order

@Composable
internal fun RefundButton(
    order: Order,
    requestId: String,
    amount: Money?,
    reference: MutableState<String>,
    reason: MutableState<String>,
    returned: MutableState<Boolean>,
    state: State<PaymentsState>,
    viewModel: PaymentsViewModel,
    selectedId: MutableState<String?>,
) {
    // Enabled only with no save running, the return confirmed, a non-blank reason and an amount
    // above zero but not above order.refundable, which makes amount!! non-null.
    Button(
        enabled = !state.value.busy && returned.value && reason.value.isNotBlank() && amount != null && amount.value > 0 && amount <= order.refundable,
        onClick = { viewModel.refund(order.id, requestId, amount!!, reason.value, reference.value) { selectedId.value = null } },
    ) { Text(if (state.value.busy) "Saving…" else "Record refund") }
}
