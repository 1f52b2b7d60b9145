package com.talveto.pos.presentation.kitchen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talveto.pos.domain.model.Order

// The advance button's label for an order, as button content.
@Composable
fun RowScope.AdvanceLabelContent(order: Order) {
    Text(
        text = advanceLabel(order.status),
        style = MaterialTheme.typography.titleMedium,
    )
}
