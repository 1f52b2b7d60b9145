/*
 * Renders a text button labelled Back inside a lazy list item, and pressing it calls the onBack
 * callback given to the constructor.
 */
package com.talveto.pos.presentation.costing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class CostingBackButtonItem(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TextButton(onClick = onBack) {
            Text(text = "Back")
        }
    }
}
