/*
 * Turns scanned ticket text into a stored order the screen can show, then records its collection.
 * All state lives in three flows: scan clears order and message and fills them; collect acts on
 * the order that a successful scan left behind. The shared busy flag lets only one of these
 * operations run at a time, and each resets it when finished.
 */
package com.talveto.pos.presentation.collection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.core.AppResult
import com.talveto.pos.domain.model.CollectionTicket
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.repository.OrderRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Collection scanner. `scan` decodes a ticket, resolves its order on-device and shows
 * its eligibility; `collect` then records the collection through the repository.
 */
@HiltViewModel
class CollectionViewModel @Inject constructor(
    private val orders: OrderRepository,
) : ViewModel() {

    /**
     * Stays null until a scan finds a stored order, and while it is null collect returns without
     * doing anything.
     */
    val order = MutableStateFlow<Order?>(null)
    val message = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)

    fun scan(raw: String) {
        // A scan that arrives while another operation is running is dropped, not queued.
        if (busy.value) return
        busy.value = true
        // Cleared before the lookup so a failed scan cannot leave the previous order available to
        // collect.
        order.value = null
        message.value = null
        viewModelScope.launch {
            try {
                // error throws IllegalStateException with this text; the catch below shows it as
                // the message.
                val ticketId = CollectionTicket.decode(raw) ?: error("This is not a collection ticket.")
                val found = orders.getOrder(ticketId)
                    ?: error("Order is not saved on this device. Reconnect to sync, or check the original sales device.")
                order.value = found
                message.value = CollectionTicket.eligibility(found)
            } catch (t: Exception) {
                message.value = t.message
            } finally {
                // Runs on success and on failure, so the scanner is never left locked.
                busy.value = false
            }
        }
    }

    fun collect() {
        // An order must already be in place from scan, otherwise the call does nothing.
        val current = order.value ?: return
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            try {
                when (val result = orders.collectTicket(current.id)) {
                    is AppResult.Success -> {
                        // The repository's returned order replaces the scanned one, so the screen
                        // shows its collected state.
                        order.value = result.data
                        message.value = "Collection recorded. Hand over the order once."
                    }
                    is AppResult.Failure -> {
                        // Reload the stored order so the screen reflects its current state.
                        order.value = orders.getOrder(current.id)
                        message.value = result.error.message
                    }
                }
            } finally {
                busy.value = false
            }
        }
    }
}
