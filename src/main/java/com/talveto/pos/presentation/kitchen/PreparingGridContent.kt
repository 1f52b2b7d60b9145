/*
 * Composable content that shows the preparing orders in PreparingGrid at the given time, with
 * advance and cancel callbacks built from the view model.
 */
package com.talveto.pos.presentation.kitchen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PreparingGridContent(
    private val state: KitchenUiState,
    private val now: Long,
    private val vm: KitchenViewModel,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Remembering keyed on vm keeps the same callback objects across recompositions until the
        // view model changes.
        PreparingGrid(
            list = state.preparing,
            now = now,
            onAdvance = remember(vm) { AdvanceOrder(vm) },
            onCancel = remember(vm) { CancelOrder(vm) },
        )
    }
}
