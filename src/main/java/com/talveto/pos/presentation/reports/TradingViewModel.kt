/*
 * Keeps a list of orders that is rebuilt from paged repository reads each time the modified-orders
 * stream emits, while refresh separately launches an owner sync.
 */
package com.talveto.pos.presentation.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.OrderRepository
import com.talveto.pos.owner.OwnerSync
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@HiltViewModel
class TradingViewModel @Inject constructor(
    private val repository: OrderRepository,
    val catalog: CatalogRepository,
    val sync: OwnerSync,
) : ViewModel() {
    val orders = MutableStateFlow<List<Order>>(emptyList())

    init {
        viewModelScope.launch {
            // collectLatest cancels a reload still paging when a new emission arrives, so orders
            // is set from a finished pass rather than a partial one.
            repository.observeModifiedOrders().collectLatest {
                val loaded = mutableListOf<Order>()
                var cursor = ""
                // Pages hold 100 orders; a shorter page is the last one.
                do {
                    val page = repository.syncPage(cursor)
                    loaded.addAll(page)
                    // The next cursor is the last order's id, so exactly 100 orders costs one
                    // extra request that returns an empty page.
                    cursor = page.lastOrNull()?.id.orEmpty()
                } while (page.size == 100)
                orders.value = loaded
            }
        }
    }

    /**
     * Returns at once; the sync runs in viewModelScope and is cancelled if the view model is
     * cleared.
     */
    fun refresh() { viewModelScope.launch { sync.sync() } }
}
