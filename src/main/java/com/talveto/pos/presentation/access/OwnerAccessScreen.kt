package com.talveto.pos.presentation.access

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Owner PIN screen: set the PIN while none is configured or a change was asked for, else unlock. */
@Composable
fun OwnerAccessScreen(onBack: () -> Unit, vm: OwnerAccessViewModel = hiltViewModel()) {
    val state = vm.access.state.collectAsStateWithLifecycle()
    val busy = vm.busy.collectAsStateWithLifecycle()
    val message = vm.message.collectAsStateWithLifecycle()
    val pin = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val change = remember { mutableStateOf(false) }
    val setting = !state.value.configured || change.value
    Surface { OwnerAccessScreenContent(onBack, setting, vm, state, pin, confirmation, busy, change, message)() }
}

/**
 * Shows [content] while the owner is approved or no PIN is set yet; otherwise the unlock form,
 * whose Back runs [onBack].
 */
@Composable
fun OwnerGate(onBack: () -> Unit, content: @Composable () -> Unit) {
    val vm: OwnerAccessViewModel = hiltViewModel()
    val state = vm.access.state.collectAsStateWithLifecycle()
    if (state.value.approved || !state.value.configured) {
        content()
        return
    }
    val busy = vm.busy.collectAsStateWithLifecycle()
    val message = vm.message.collectAsStateWithLifecycle()
    val pin = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val change = remember { mutableStateOf(false) }
    Surface { OwnerAccessScreenContent(onBack, false, vm, state, pin, confirmation, busy, change, message)() }
}
