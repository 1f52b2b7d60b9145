/*
 * Renders one menu product as a card in a lazy grid. It looks up the item by index, shows the
 * product's image (or an illustration), then its name, price, availability and option-group count,
 * and finally the action row. The three MutableState holders are only passed on to
 * ProductFlowRowContent; this class itself just reads the UI state.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.Product
import com.talveto.pos.presentation.components.FoodIllustration
import com.talveto.pos.presentation.components.rememberFileImage

// Grid cell showing one product card of the menu manager.
internal class MenuManagerItemContent(
    private val items: List<Any>,
    private val state: State<MenuManagerUiState>,
    private val adding: MutableState<Boolean>,
    private val draftJson: MutableState<String>,
    private val deleteId: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must be inside items and the element there must be a Product, or the lookup or
        // cast throws.
        val p = (items)[index] as Product
        Card {
            Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                val img = rememberFileImage(p.image)
                // When rememberFileImage gives null, the card falls back to the illustration
                // instead of an image.
                if (img != null) {
                    Image(
                        bitmap = img,
                        contentDescription = p.name,
                        modifier = Modifier.fillMaxWidth().height(85.dp),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The illustration gets the name with the emoji appended directly, with no
                    // separator between them.
                    FoodIllustration(value = p.name + p.emoji)
                }
                Text(
                    text = p.name,
                    style = MaterialTheme.typography.titleMedium
                )
                // Reading state.value here ties this text to the shared UI state, so a new
                // currency symbol recomposes the card.
                Text(
                    text = p.price.format(
                        state.value.currencySymbol
                    )
                )
                if (!p.available)
                    Text(
                        text = "Unavailable",
                        color = MaterialTheme.colorScheme.error
                    )
                // Shown only for one or more groups, so 3 groups reads "3 option groups".
                if (p.modifierGroups.isNotEmpty())
                    Text(text = "${p.modifierGroups.size} option groups")
                FlowRow {
                    ProductFlowRowContent(adding, draftJson, p, deleteId,
                        state)
                }
            }
        }
    }
}
