package com.talveto.pos.presentation.payments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.Order
import java.time.format.DateTimeFormatter

@Composable
internal fun PaymentsScreenContent(
    onBack: () -> Unit,
    onCashUp: () -> Unit,
    state: State<PaymentsState>,
    date: DateTimeFormatter,
    selectedId: MutableState<String?>,
) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { PaymentsHeader(onBack) }
        item { CashUpButton(onCashUp) }
        item { RefundGuideCard() }
        // The banner row is added only while a message is set.
        state.value.message?.let { message -> item { MessageBanner(message) } }
        // Order ids are the item keys, so they must be unique within the list. Keys keep each
        // card's composed state with its order when the list changes.
        items(state.value.orders, key = { it.id }) { order ->
            Card(Modifier.fillMaxWidth()) {
                OrderCardContent(order, date, selectedId, state)
            }
        }
    }
}
