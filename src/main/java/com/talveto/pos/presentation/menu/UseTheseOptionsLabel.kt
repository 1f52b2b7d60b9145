/*
 * Renders the fixed text "Use these options" as row content, and it can only be called with a
 * RowScope receiver.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UseTheseOptionsLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Use these options")
    }
}
