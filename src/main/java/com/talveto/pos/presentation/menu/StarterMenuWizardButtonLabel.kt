/*
 * Picks the wizard button's text from the busy flag and the step held in the shared state.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.talveto.pos.domain.model.MenuData

@Composable
internal fun RowScope.StarterMenuWizardButtonLabel(
    busy: Boolean,
    menu: MenuData,
    step: MutableIntState
){
    Text(
        when {
            // Checked first, so while busy the label stays Saving… on every step.
            busy -> "Saving…"
            // With 3 products this reads Add 3 items.
            step.intValue == 4 -> "Add ${menu.products.size} items"
            step.intValue == 0 -> "Choose stall type →"
            step.intValue == 1 -> "Let’s set prices →"
            else -> "Continue →"
        },
    )
}
