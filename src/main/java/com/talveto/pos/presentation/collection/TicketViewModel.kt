/*
 * Gives ticket screens the injected OwnerSync; the ViewModel keeps no state of its own.
 */
package com.talveto.pos.presentation.collection

import androidx.lifecycle.ViewModel
import com.talveto.pos.owner.OwnerSync
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class TicketViewModel @Inject constructor(
    val ownerSync: OwnerSync,
) : ViewModel()
