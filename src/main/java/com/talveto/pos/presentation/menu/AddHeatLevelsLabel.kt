/*
 * Renders the fixed text "Add mild / medium / hot" as row content inside a RowScope.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AddHeatLevelsLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Add mild / medium / hot")
    }
}
