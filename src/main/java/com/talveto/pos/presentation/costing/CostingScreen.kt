/*
 * Shows a product list for recipe costing. When a product is picked, it also shows a dialog that
 * edits the product's ingredient rows and its per-option modifier costs. CostingScreen collects
 * the menu, message and busy flag from CostingViewModel. It keeps the product being edited in one
 * MutableState, which is passed both to the list and to the save actions. The dialog keeps its
 * draft in local states and hands them by reference to CostingSaveActions, so the save reads the
 * current edits directly.
 */
package com.talveto.pos.presentation.costing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.Recipe
import com.talveto.pos.domain.model.RecipeIngredient
import com.talveto.pos.presentation.menu.MenuDialog
import com.talveto.pos.presentation.reports.shopCurrency

/**
 * compact makes the list's back button call onClose instead of onBack. hasProAccess and onUpgrade
 * pass through to the list as its edit permission and its plans action.
 */
@Composable
fun CostingScreen(
    onBack: () -> Unit,
    compact: Boolean = false,
    onClose: () -> Unit = {},
    hasProAccess: Boolean = false,
    onUpgrade: () -> Unit = {},
    model: CostingViewModel = hiltViewModel(),
    currency: String = shopCurrency(),
) {
    val menu by model.menu.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    // The busy State object itself is kept so it can be passed to CostingSaveActions. Its value
    // disables the editing buttons and blocks the dialog's dismiss.
    val busyState = model.busy.collectAsStateWithLifecycle()
    val busy by busyState
    val editingState = remember { mutableStateOf<Product?>(null) }
    var editing by editingState
    Surface { CostingScreenContent(if (compact) onClose else onBack, message, menu, hasProAccess, onUpgrade, editingState, currency) }
    editing?.let { p ->
        val rows = remember(p.id) { mutableStateOf(p.recipe?.ingredients.orEmpty()) }
        val invalidOptionCosts = remember(p.id) { mutableStateOf(emptySet<String>()) }
        val modifierGroups = remember(p.id) { mutableStateOf(p.modifierGroups) }
        val nameState = remember { mutableStateOf("") }; var name by nameState; var unit by remember { mutableStateOf("g") }
        val packState = remember { mutableStateOf("") }; var pack by packState; val priceState = remember { mutableStateOf("") }; var price by priceState
        val portionState = remember { mutableStateOf("") }; var portion by portionState; var yieldTxt by remember { mutableStateOf("100") }
        val errState = remember { mutableStateOf<String?>(null) }; var err by errState
        // Dismissing clears editing only while busy is false, so the dialog stays open during a
        // save.
        MenuDialog({ if (!busy) editing = null }) {
            Text(p.name, style = MaterialTheme.typography.titleLarge)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                rows.value.forEachIndexed { index, row ->
                    Text("${row.name}: ${row.portionQuantity}${row.unit} · ${row.cost().format(currency)}")
                    // Removes by position, so two rows with the same name are removed separately.
                    TextButton({ rows.value = rows.value.filterIndexed { i, _ -> i != index } }, enabled = !busy) { Text("Remove ${row.name}") }
                }
                // The base cost line appears only when there is at least one row, and its value
                // comes from Recipe.cost() over all rows.
                rows.value.takeIf { it.isNotEmpty() }?.let { Text("Base cost ${Recipe(it).cost().format(currency)}") }
                OutlinedTextField(name, { name = it.take(80) }, label = { Text("Ingredient") }, singleLine = true)
                Row { listOf("g", "ml", "each").forEach { FilterChip(unit == it, { unit = it }, label = { Text(it) }) } }
                OutlinedTextField(pack, { pack = it }, label = { Text("Pack size ($unit)") }, singleLine = true); OutlinedTextField(price, { price = it }, label = { Text("Pack price") }, singleLine = true)
                OutlinedTextField(portion, { portion = it }, label = { Text("Portion quantity ($unit)") }, singleLine = true); OutlinedTextField(yieldTxt, { yieldTxt = it }, label = { Text("Usable yield (%)") }, singleLine = true)
                // The ingredient is built and cost() is called inside the try. If either throws,
                // for example on a missing price, the rows stay unchanged and err shows the
                // exception message, or a generic hint when the message is null.
                OutlinedButton({ try {
                    val ingredient = RecipeIngredient(
                        name.trim(), unit, pack, requireNotNull(Money.parse(price)) { "Enter the pack price." },
                        portion, yieldTxt.toIntOrNull() ?: 0
                    )
                    ingredient.cost()
                    rows.value = rows.value + ingredient
                    // Unit and yield keep their values for the next ingredient; only the other
                    // fields are cleared.
                    name = ""; pack = ""; price = ""; portion = ""; err = null
                } catch (e: Exception) { err = e.message ?: "Check ingredient values." } }, enabled = !busy) { Text("Add") }
                Text("Option costs per serving. Leave blank if unknown; enter 0 for a no-cost option. Missing selected-option costs make the sale cost unknown.")
                modifierGroups.value.forEachIndexed { groupIndex, group -> group.options.forEachIndexed { index, option ->
                    var value by remember(option.id) { mutableStateOf(option.estimatedCost?.format("").orEmpty()) }
                    OutlinedTextField(value, {
                        value = it
                        // Blank text means the cost is unknown and counts as valid. Non-blank text
                        // that Money.parse cannot read is recorded by option id, because its
                        // stored cost is null just like a blank field's. For example, typing "abc"
                        // adds the id, and clearing the field removes it again.
                        invalidOptionCosts.value = if (it.isNotBlank() && Money.parse(it) == null) invalidOptionCosts.value + option.id else invalidOptionCosts.value - option.id
                        // Rebuilds the groups with mapIndexed and replaces only the option at
                        // groupIndex and index.
                        modifierGroups.value = modifierGroups.value.mapIndexed { i, g -> if (i != groupIndex) g else g.copy(options = g.options.mapIndexed { j, o -> if (j != index) o else o.copy(estimatedCost = Money.parse(it)) }) }
                    }, label = { Text("${group.name} / ${option.name} cost") }, singleLine = true)
                } }
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                message?.let { Text(it) }
            }
            FlowRow {
                TextButton({
                    // Clear saves the edited option costs with recipe set to null, and passes a
                    // callback that closes the dialog.
                    model.save(p, p.copy(modifierGroups = modifierGroups.value, recipe = null)) { editing = null }
                }, enabled = !busy) { Text("Clear") }
                CostingSaveActions(model, p, rows, modifierGroups, busyState, invalidOptionCosts, nameState, packState, priceState, portionState, errState, editingState)
            }
        }
    }
}

/** Product list: back, title, any message, then one card per product. */
@Composable
private fun CostingScreenContent(onBack: () -> Unit, message: String?, menu: MenuData, canEdit: Boolean, onPlans: () -> Unit, editing: MutableState<Product?>, currency: String) {
    val products = menu.products
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each helper returns a lambda, which is then invoked with the item scope.
        item { CostingBackButtonItem(onBack)(this) }
        item { CostingTitleItem("Recipe costs")(this) }
        message?.let { item { Text(it) } }
        // The key factory is given each product's id, so item state stays with its product when
        // the list changes.
        items(products.size, CostingItemsKey({ it.id }, products), CostingItemsContentType(CostingItemsDefaultContentType, products)) { index ->
            CostingProductCard(products, canEdit, onPlans, editing, currency)(this, index)
        }
    }
}
