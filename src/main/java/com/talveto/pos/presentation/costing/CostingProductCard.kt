/*
 * Draws the card for one product in a lazy list, found by index. The card shows the product's
 * name, its recipe cost estimate formatted with the given currency, and one button. When canEdit
 * is true, the button writes the product into editingState. Otherwise it calls onPlans.
 */
package com.talveto.pos.presentation.costing

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.Product

class CostingProductCard(
    private val items: List<Product>,
    private val canEdit: Boolean,
    private val onPlans: () -> Unit,
    private val editingState: MutableState<Product?>,
    private val currency: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val item = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(text = item.name, style = MaterialTheme.typography.titleLarge)
                // A product with no recipe shows the fallback text. cost() is called only when
                // recipe is non-null.
                Text(
                    text = item.recipe?.let { "Base serving estimate: " + it.cost().format(currency) }
                        ?: "Recipe not costed"
                )
                // Editing is only available when allowed; otherwise the plans screen is shown.
                OutlinedButton(onClick = {
                    if (canEdit) editingState.value = item else onPlans()
                }) {
                    // The label uses the same canEdit check as the click handler, so the text and
                    // the action always match.
                    Text(text = if (canEdit) "Edit recipe / option costs" else "Pro \u00b7 Edit costs")
                }
            }
        }
    }
}
