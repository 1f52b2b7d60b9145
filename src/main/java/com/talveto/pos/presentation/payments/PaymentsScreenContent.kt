/*
 * Renders the payments and refunds screen as a single scrolling list: a header with a back action,
 * a cash-up button, a fixed refund guide, an optional message banner, and one card per order.
 * Every value shown is read from the PaymentsState holder. The only write this code makes is
 * storing an order's id in selectedId when its Refund button is pressed, and the caller acts on
 * that. The back and cash-up actions pass straight through as callbacks.
 */
package com.talveto.pos.presentation.payments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.Order
import java.time.Instant
import java.time.format.DateTimeFormatter

@Composable
internal fun PaymentsScreenContent(
    onBack: () -> Unit,
    onCashUp: () -> Unit,
    state: State<PaymentsState>,
    dateFormat: DateTimeFormatter,
    selectedId: MutableState<String?>,
) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { PaymentsHeader(onBack) }
        item { CashUpButton(onCashUp) }
        item { RefundGuideCard() }
        // The banner item is added only when message is non-null, so a null message takes no slot
        // in the list.
        state.value.message?.let { message -> item { MessageBanner(message) } }
        // Order ids serve as item keys so each row keeps its identity when the list changes. Two
        // orders with the same id would make LazyColumn throw.
        items(state.value.orders, key = { it.id }) { order ->
            Card(Modifier.fillMaxWidth()) {
                OrderCardContent(order, dateFormat, selectedId, state)
            }
        }
    }
}

@Composable
private fun PaymentsHeader(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("Payments & refunds", style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun CashUpButton(onCashUp: () -> Unit) {
    OutlinedButton(onClick = onCashUp, modifier = Modifier.fillMaxWidth()) { Text("Cash-up and drawer") }
}

@Composable
private fun RefundGuideCard() {
    Card(Modifier.fillMaxWidth()) {
        Text(
            "Refunds are recorded on the tablet that took the payment. Return the money first, then record it here; preparation status is not changed.",
            Modifier.padding(12.dp),
        )
    }
}

@Composable
private fun MessageBanner(message: String) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Text(message, Modifier.padding(12.dp))
    }
}

/** One recent order. Refund opens the dialog for it; an order paid on another tablet is refunded there. */
@Composable
private fun OrderCardContent(order: Order, dateFormat: DateTimeFormatter, selectedId: MutableState<String?>, state: State<PaymentsState>) {
    // The currency comes from the screen state rather than from the order, so every amount on the
    // card is formatted with it.
    val currency = state.value.currency
    val payment = order.payment
    // An order with no payment record is never treated as from another device and is labelled
    // legacy instead. For example, payment.deviceId "A" with state deviceId "B" gives true, which
    // disables Refund.
    val otherDevice = payment != null && payment.deviceId != state.value.deviceId
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // createdAt is read as epoch milliseconds. dateFormat needs a zone set, because a
        // formatter without one throws when it formats an Instant's date fields.
        Text("#${order.orderNumber} · ${dateFormat.format(Instant.ofEpochMilli(order.createdAt))}", style = MaterialTheme.typography.titleMedium)
        Text("${order.paymentMethod.label} · Total ${order.total.format(currency)}")
        Text("Refunded ${order.refunded.format(currency)} · Refundable ${order.refundable.format(currency)}")
        if (payment == null) Text("Legacy order: payment details unknown.")
        if (otherDevice) Text("Paid on another tablet. Record its refund there.")
        // Refund is enabled only when four things hold: payment details exist, the payment was
        // taken on this tablet, the refundable amount is positive, and busy is false.
        Button(
            onClick = { selectedId.value = order.id },
            enabled = payment != null && !otherDevice && order.refundable.isPositive && !state.value.busy,
        ) { Text("Refund") }
    }
}
