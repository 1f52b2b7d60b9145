/*
 * Shows the string given to the constructor as plain text inside a lazy list item.
 */
package com.talveto.pos.presentation.costing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class CostingTitleItem(
    private val text: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(text = text)
    }
}
