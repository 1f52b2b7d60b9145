/*
 * Renders the costing editor's Save and Cancel buttons. Save passes the original product and a
 * copy holding the edited modifier groups and ingredient rows to the view model. Both buttons
 * close the editor by clearing editing.
 */
package com.talveto.pos.presentation.costing

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.talveto.pos.domain.model.ModifierGroup
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.Recipe
import com.talveto.pos.domain.model.RecipeIngredient

@Composable
internal fun CostingSaveActions(
    vm: CostingViewModel,
    product: Product,
    rows: MutableState<List<RecipeIngredient>>,
    groups: MutableState<List<ModifierGroup>>,
    busy: State<Boolean>,
    invalidOptionCosts: MutableState<Set<String>>,
    name: MutableState<String>,
    pack: MutableState<String>,
    packCost: MutableState<String>,
    portion: MutableState<String>,
    error: MutableState<String?>,
    editing: MutableState<Product?>
) {
    // Save is enabled only when no save is running, at least one ingredient row exists and no
    // option cost is flagged invalid. The editor closes only through the callback given to
    // vm.save.
    Button(
        onClick = {
            if (name.value.isNotBlank() || pack.value.isNotBlank() || packCost.value.isNotBlank() || portion.value.isNotBlank()) {
                // Any text left in the component draft fields blocks saving, so a typed but
                // unadded component is not silently lost.
                error.value = "Add the unfinished component before saving."
                return@Button
            }
            vm.save(
                product,
                product.copy(modifierGroups = groups.value, recipe = Recipe(rows.value))
            ) { editing.value = null }
        },
        enabled = !busy.value && rows.value.isNotEmpty() && invalidOptionCosts.value.isEmpty()
    ) { CostingSaveLabel(busy) }
    // Cancel drops edits simply by clearing editing and is disabled while busy.
    TextButton(onClick = { editing.value = null }, enabled = !busy.value) { Text("Cancel") }
}

@Composable
private fun CostingSaveLabel(busy: State<Boolean>) {
    // Shows "Saving…" while busy is true.
    Text(if (busy.value) "Saving…" else "Save")
}
