/*
 * Renders the fixed text "Remove group" inside a RowScope, and the operator invoke needs that
 * receiver to be called.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RemoveGroupLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Remove group")
    }
}
