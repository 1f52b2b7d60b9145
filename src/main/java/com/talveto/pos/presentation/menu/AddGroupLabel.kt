/*
 * Renders the fixed text "Add a group" as row content for a RowScope receiver.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AddGroupLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Add a group")
    }
}
