package com.talveto.pos.presentation.kitchen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talveto.pos.domain.model.Order

class AdvanceLabelContent(private val order: Order) : @Composable RowScope.() -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = advanceLabel(order.status),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
