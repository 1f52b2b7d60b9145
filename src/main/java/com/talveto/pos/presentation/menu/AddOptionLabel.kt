/*
 * Renders the fixed text "Add option" as row content, and callers need a RowScope receiver.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AddOptionLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Add option")
    }
}
