package com.talveto.pos.presentation.kitchen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.talveto.pos.domain.model.Order

// One grid item of the preparing list, looked up by index.
@Composable
fun LazyGridItemScope.PreparingItemContent(
    items: List<Order>,
    index: Int,
    now: Long,
    onAdvance: (Order) -> Unit,
    onCancel: (Order) -> Unit,
) {
    // Every card gets the same now timestamp and callbacks; the item scope is not passed on.
    PreparingCard(items[index], now, onAdvance, onCancel)
}
