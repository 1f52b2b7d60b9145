/*
 * Builds the menu manager screen: a header, an empty-menu prompt, action buttons, a dismissible
 * message card, category filter chips and a product grid. The caller owns every MutableState
 * passed in, and the composables here only write flags and values into them. Opening the item
 * editor takes two writes: the adding flag and the product serialized to JSON in draftJson.
 * Closing the message card is the only action that goes through the view model's dispatch.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.presentation.components.StalliGuide
import com.talveto.pos.presentation.components.StalliPose

/**
 * Every branch reads uiState.value, so the screen recomposes whenever the view model publishes new
 * state. The filter value is either the "all" marker or a category id.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MenuManagerScreenContent(
    showStarter: MutableState<Boolean>,
    filter: MutableState<String>,
    uiState: State<MenuManagerUiState>,
    adding: MutableState<Boolean>,
    draftJson: MutableState<String>,
    deleteId: MutableState<String>,
    onBack: () -> Unit,
    showHelp: MutableState<Boolean>,
    showCategory: MutableState<Boolean>,
    manageCategories: MutableState<Boolean>,
    onCosts: () -> Unit,
    vm: MenuManagerViewModel
) {
                // The grid below takes weight(1f), so it gets whatever height is left after the
                // header, prompt, buttons, message and chips.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onBack) { Text("Back") }
                        Text("Your menu", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                        TextButton(onClick = { showHelp.value = true }) { Text("Need Help?") }
                    }
                    // This prompt shows only when there are no products. Create my menu sets the
                    // same showStarter flag as the Starter menus button and is disabled while a
                    // save is running.
                    if (uiState.value.products.isEmpty()) { StalliGuide("Good things start here.", "Let’s turn what you make into a menu your team can sell.", StalliPose.Menu)
                        Button(onClick = { showStarter.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !uiState.value.isSaving, shape = MaterialTheme.shapes.small) { Text("Create my menu") }
                        Text("Choose your category and stall type, set prices, then add choices.", modifier = Modifier.padding(vertical = 10.dp), style = MaterialTheme.typography.bodySmall) }
                    // The action buttons render whether or not the menu is empty. FlowRow wraps
                    // them onto further lines when the width runs out.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { MenuActionButtons(adding, draftJson, uiState, showCategory, manageCategories, showStarter, onCosts) }

                    // Copying the message into a local val lets the null check smart-cast it for
                    // Text.
                    val message = uiState.value.message
                    if (message != null) {
                        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                                Text(message, modifier = Modifier.weight(1f))
                                // The card stays visible until uiState carries a null message
                                // again.
                                TextButton(onClick = { vm.dispatch(MenuManagerIntent.ConsumeMessage) }) { Text("Close") }
                            }
                        }
                    }

                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { CategoryAllChip(filter) }
                        // Chips are keyed by category id, so ids must be unique, as keys in a lazy
                        // list must be.
                        items(uiState.value.categories.size, key = { i -> uiState.value.categories[i].id }) { i -> CategoryChip(filter, uiState, i) }
                    }

                    // The Adaptive(180.dp) cell size fits as many columns as the width allows. For
                    // example, 400dp with 10dp spacing gives (400+10)/(180+10) = 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(180.dp),
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // "all" shows every product, otherwise only the selected category
                        val list = uiState.value.products.filter { filter.value == "all" || it.categoryId == filter.value }
                        // The filtered list is rebuilt on each recomposition. A product whose
                        // categoryId matches no chip appears only under All.
                        items(list.size, key = { i -> list[i].id }) { i -> ProductItem(product = list[i], uiState, adding, draftJson, deleteId) }
                    }
                }
            }

/** Menu actions: add an item to the first category, add or manage categories, starter menus, costs. */
@Composable
private fun MenuActionButtons(
    adding: MutableState<Boolean>,
    draftJson: MutableState<String>,
    uiState: State<MenuManagerUiState>,
    showCategory: MutableState<Boolean>,
    manageCategories: MutableState<Boolean>,
    showStarter: MutableState<Boolean>,
    onCosts: () -> Unit,
) {
    // One snapshot of the state serves every button, so they all judge enabled against the same
    // values.
    val ui = uiState.value
    // Add item needs at least one category, because first() throws on an empty list. The enabled
    // check below keeps the button disabled in that case.
    Button({
        adding.value = true
        // The draft is a blank product with empty strings and a zero price, placed in the first
        // category. Setting adding to true marks it as new, where Edit sets it to false.
        draftJson.value = appJson.encodeToString(Product.serializer(), Product("", "", ui.categories.first().id, Money.ZERO, ""))
    }, enabled = ui.categories.isNotEmpty() && !ui.isSaving) { Text("Add item") }
    OutlinedButton({ showCategory.value = true }, enabled = !ui.isSaving) { Text("Add category") }
    // Manage categories is disabled until a category exists and while a save runs.
    OutlinedButton({ manageCategories.value = true }, enabled = ui.categories.isNotEmpty() && !ui.isSaving) { Text("Manage categories") }
    OutlinedButton({ showStarter.value = true }, enabled = !ui.isSaving) { Text("Starter menus") }
    // Recipe costs only calls onCosts and is not tied to isSaving.
    OutlinedButton(onCosts) { Text("Recipe costs") }
}

@Composable
private fun CategoryAllChip(filter: MutableState<String>) {
    // The All chip is selected only while filter holds the "all" marker.
    FilterChip(filter.value == "all", { filter.value = "all" }, label = { Text("All") })
}

@Composable
private fun CategoryChip(filter: MutableState<String>, uiState: State<MenuManagerUiState>, index: Int) {
    // The index comes from the LazyRow items count, so it refers to the categories of the current
    // state.
    val category = uiState.value.categories[index]
    FilterChip(filter.value == category.id, { filter.value = category.id }, label = { Text("${category.emoji} ${category.name}") })
}

/** Grid card of one product; Edit opens it in the editor draft and Remove asks to delete it. */
@Composable
private fun ProductItem(
    product: Product,
    uiState: State<MenuManagerUiState>,
    adding: MutableState<Boolean>,
    draftJson: MutableState<String>,
    deleteId: MutableState<String>,
) {
    Card {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(product.name, style = MaterialTheme.typography.titleMedium)
            // The price is formatted with the currency symbol taken from the current state.
            Text(product.price.format(uiState.value.currencySymbol))
            Row {
                // Edit serializes the whole existing product, id included, into the draft and
                // clears adding, so the editor treats it as an existing item.
                TextButton({ adding.value = false; draftJson.value = appJson.encodeToString(Product.serializer(), product) }) { Text("Edit") }
                // Remove only records the product id in deleteId and deletes nothing itself.
                TextButton({ deleteId.value = product.id }) { Text("Remove") }
            }
        }
    }
}

/** Edit and Remove for one card of [MenuManagerItemContent]; disabled while a save runs. */
@Composable
internal fun ProductFlowRowContent(
    adding: MutableState<Boolean>,
    draftJson: MutableState<String>,
    product: Product,
    deleteId: MutableState<String?>,
    state: State<MenuManagerUiState>,
) {
    // Here deleteId is nullable, unlike the String holder used by the screen's grid cards. Both
    // buttons write the same values as the grid card's buttons.
    TextButton({ adding.value = false; draftJson.value = appJson.encodeToString(Product.serializer(), product) }, enabled = !state.value.isSaving) { Text("Edit") }
    TextButton({ deleteId.value = product.id }, enabled = !state.value.isSaving) { Text("Remove") }
}
