/*
 * Runs the owner PIN screen: submit either sets a PIN or unlocks with one through OwnerAccess,
 * reporting success or the error text in message, while busy blocks overlapping submits.
 */
package com.talveto.pos.presentation.access

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.security.OwnerAccess
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class OwnerAccessViewModel @Inject constructor(val access: OwnerAccess) : ViewModel() {
    val busy = MutableStateFlow(false); val message = MutableStateFlow<String?>(null)
    /**
     * Calls refresh every second until viewModelScope is cancelled when the view model is cleared.
     */
    init { viewModelScope.launch { while(true){ access.refresh(); delay(1000) } } }
    /**
     * The finally block clears busy even when setPin or unlock throws.
     */
    fun submit(pin:String, set:Boolean){ if(busy.value)return; busy.value=true; message.value=null; viewModelScope.launch{ try{ if(set) access.setPin(pin) else access.unlock(pin); message.value="Owner approved for five minutes. Use Back to continue." }catch(e:Exception){message.value=e.message}finally{busy.value=false}} }
}
