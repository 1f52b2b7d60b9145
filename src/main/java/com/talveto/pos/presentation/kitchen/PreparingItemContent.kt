package com.talveto.pos.presentation.kitchen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.talveto.pos.domain.model.Order

class PreparingItemContent(
    private val items: List<Order>,
    private val now: Long,
    private val onAdvance: (Order) -> Unit,
    private val onCancel: (Order) -> Unit,
) : @Composable LazyGridItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every card gets the same now timestamp and callbacks; the item scope is not passed on.
        PreparingCard(items[index], now, onAdvance, onCancel)
    }
}
