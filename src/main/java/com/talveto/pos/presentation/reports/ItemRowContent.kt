/*
 * Renders one lazy list row per index from a list of item sales entries, using one shared currency
 * for every row.
 */
package com.talveto.pos.presentation.reports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talveto.pos.domain.model.ItemSales

/** One [ItemRow] per item sales entry. */
private class ItemRowContent(private val items: List<ItemSales>, private val currency: String) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws, so the list must be sized to items.
        ItemRow(items[index], currency)
    }
}
