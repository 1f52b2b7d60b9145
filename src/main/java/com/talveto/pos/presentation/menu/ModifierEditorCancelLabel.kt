/*
 * Renders the fixed text "Cancel" inside a RowScope, and callers bring the object into scope with
 * with() to reach invoke.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ModifierEditorCancelLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Cancel")
    }
}
