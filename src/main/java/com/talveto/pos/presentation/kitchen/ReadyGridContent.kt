/*
 * Composable content that shows the ready orders in CollectionGrid and routes collection to the
 * view model.
 */
package com.talveto.pos.presentation.kitchen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ReadyGridContent(
    private val state: KitchenUiState,
    private val vm: KitchenViewModel,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The callback is remembered per view model, so recompositions reuse one
        // MarkOrderCollected instance.
        CollectionGrid(
            list = state.ready,
            onCollect = remember(vm) { MarkOrderCollected(vm) },
        )
    }
}
