/*
 * Renders a five-step guided setup that builds a starter menu inside a column. It shows a header
 * with a dismiss button, a step title and progress bar, a scrolling body that changes with the
 * step, and Back/Next buttons at the bottom. The caller owns all the state: step index, chosen
 * group and pack, draft menu JSON, per-product price texts and option editing. This code only
 * reads and writes those holders. Step 0 picks a group, step 1 a pack, and step 2 collects prices
 * that Next parses into draftJson. Steps 3 and 4 cover options and review, and Next on step 4
 * passes menu to onSave.
 */
package com.talveto.pos.presentation.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.model.StarterMenus
import com.talveto.pos.presentation.components.ScrollReveal
import com.talveto.pos.presentation.components.StalliGuide
import com.talveto.pos.presentation.components.StalliPose

/**
 * step.value must stay in 0..4, because every per-step list below is indexed by it. menu is the
 * draft being shown, and its products line up by index with priceTexts.
 */
@Composable
internal fun ColumnScope.StarterMenuWizardContent(
    step: MutableIntState,
    busy: Boolean,
    onDismiss: () -> Unit,
    menu: MenuData,
    message: String?,
    groupId: MutableState<String>,
    packId: MutableState<String>,
    draftJson: MutableState<String>,
    priceTexts: MutableState<List<String>>,
    currency: String,
    editingOptions: MutableState<String>,
    canContinue: Boolean,
    onSave: (MenuData) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "YOUR MENU, MADE EASY",
            Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
        )
        // Dismiss is disabled while busy, so the wizard cannot be closed mid-operation.
        TextButton(onClick = onDismiss, enabled = !busy) { Text("Close") }
    }
    // The counter is one-based, so step 2 shows "3 / 5 · Your prices".
    Text(
        "${step.value + 1} / 5 · " + listOf(
            "Your business category", "Your stall type", "Your prices",
            "Options & extras", "Review your products",
        )[step.value],
        style = MaterialTheme.typography.headlineSmall,
    )
    // The progress is passed as a lambda that reads step.value, so step 0 gives 0.2 and step 4
    // gives 1.0.
    val progress = remember(step) {
        { (step.value + 1) / 5f }
    }
    LinearProgressIndicator(progress, Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp))
    val scroll = rememberScrollState()
    // Jump back to the top whenever the wizard moves to another step.
    LaunchedEffect(step.value) { scroll.animateScrollTo(0) }
    // weight(1f) gives the body the leftover height, so only it scrolls and the button row stays
    // pinned below.
    Column(
        Modifier.weight(1f).verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title, message and pose come from three parallel five-item lists that must keep the same
        // order as the steps.
        StalliGuide(
            title = listOf(
                "What do you sell?", "Find your kind of stall.", "Your prices. Your business.",
                "Make every choice clear.", "Looking good!",
            )[step.value],
            detail = listOf(
                "I’m Stalli. Start with a broad category. You can add other ranges later.",
                "Choose your stall type for a few editable examples.",
                "I’ve left prices blank so you can enter what you actually charge.",
                "Size, colour, heat or extras: add the choices your customers need.",
                "These examples will be added without changing your existing products.",
            )[step.value],
            pose = listOf(
                StalliPose.Welcome, StalliPose.Menu, StalliPose.Thinking,
                StalliPose.Menu, StalliPose.Celebrate,
            )[step.value],
        )
        when (step.value) {
            0 -> {
                StarterMenus.groups.forEach { group ->
                    val selected = groupId.value == group.id
                    // Packs belong to a group, so choosing a different group clears the pack,
                    // draft and prices. Tapping the group that is already selected does nothing
                    // and keeps those choices.
                    val selectGroup = remember(group, groupId, packId, draftJson, priceTexts) {
                        {
                            if (groupId.value != group.id) {
                                groupId.value = group.id
                                packId.value = ""
                                // The draft is reset to the JSON of an empty MenuData rather than
                                // left holding the old pack.
                                draftJson.value = MenuData().toJson()
                                priceTexts.value = emptyList()
                            }
                        }
                    }
                    OutlinedCard(
                        onClick = selectGroup,
                        Modifier.fillMaxWidth().semantics { this.selected = selected },
                        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
                    ) { GroupCardBody(group, selected) }
                }
                Text("Selling across categories? Add another starter pack afterwards, or create your own product categories.")
            }
            1 -> {
                // first throws if groupId matches no group, so this step must only be reached
                // after step 0 has stored a valid id.
                val group = StarterMenus.groups.first { it.id == groupId.value }
                // Packs are shown two per row; with five packs the last row holds one.
                group.packs.chunked(2).forEach { row ->
                    ScrollReveal { PackRow(row, busy, packId, draftJson, priceTexts) }
                }
                Text(
                    "Already trading? This adds examples and keeps your existing products and prices.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Doing your own thing? Close this guide, add a category and build your menu.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            2 -> {
                Text("Enter your real selling prices. Enter 0 only if an item is deliberately free.")
                // There is one field per product, reading priceTexts at the same index and showing
                // empty text when no entry exists. Edits replace only that index through
                // mapIndexed, which keeps the list length. If priceTexts is shorter than products,
                // typing into a field past its end changes nothing.
                menu.products.forEachIndexed { index, product ->
                    OutlinedTextField(
                        priceTexts.value.getOrNull(index).orEmpty(),
                        onValueChange = remember(priceTexts, index) {
                            { text: String ->
                                priceTexts.value = priceTexts.value
                                    .mapIndexed { i, current -> if (i == index) text else current }
                            }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { PriceFieldLabel(product, currency) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
            }
            3 -> {
                Text("Check size, colour, heat and extras for each item. Example choices start with no extra charge; adjust them here.")
                // Each product gets a card, and ProductCardBody shares editingOptions to track
                // which product's options are being edited.
                menu.products.forEach { product ->
                    Card {
                        ProductCardBody(product, busy, editingOptions, currency)
                    }
                }
            }
            4 -> {
                Text("These items will be added to your menu. Nothing will be replaced.")
                // Each product is listed with its price formatted in currency. Its modifier groups
                // follow with their selection range, e.g. a group with min 1 and max 2 reads
                // "choose 1–2".
                menu.products.forEach { product ->
                    Text(
                        "${product.name} · ${product.price.format(currency)}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    product.modifierGroups.forEach { group ->
                        Text("${group.name}: choose ${group.minSelect}–${group.maxSelect}")
                    }
                }
                Text("You can change names, photos, availability and options in Edit afterwards.")
                // The caller's message, such as a save result, appears only when it is non-null.
                message?.let { Text(it) }
            }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Back is hidden on the first step, so step.value never drops below 0.
        if (step.value > 0) {
            OutlinedButton(
                onClick = remember(step) { { step.value = step.value - 1 } },
                enabled = !busy,
                shape = MaterialTheme.shapes.small,
            ) { Text("Back") }
        }
        // The click lambda is keyed on menu and the holders, so it is rebuilt whenever menu
        // changes and never saves a stale menu.
        Button(
            onClick = remember(step, draftJson, menu, priceTexts, onSave) {
                {
                    // When leaving the price step, every price text is parsed into its product and
                    // the result is stored as draftJson. priceTexts[index] and !! both throw on a
                    // missing or unparseable text, so Next must only be enabled here when every
                    // product has a valid price.
                    if (step.value == 2) {
                        draftJson.value = menu.copy(
                            products = menu.products.mapIndexed { index, product ->
                                product.copy(price = Money.parse(priceTexts.value[index])!!)
                            },
                        ).toJson()
                    }
                    // Steps 0 to 3 advance by one. Step 4 calls onSave with the current menu
                    // instead, so step.value never passes 4.
                    if (step.value < 4) step.value++ else onSave(menu)
                }
            },
            Modifier.weight(1f),
            enabled = canContinue && !busy,
            shape = MaterialTheme.shapes.small,
        ) { StarterMenuWizardButtonLabel(busy, menu, step) }
    }
}

internal fun MenuData.toJson(): String = appJson.encodeToString(MenuData.serializer(), this)

@Composable
private fun GroupCardBody(group: StarterMenus.BusinessGroup, selected: Boolean) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(group.title, style = MaterialTheme.typography.titleMedium, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        Text(group.description, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Up to two packs side by side. Choosing another pack replaces the draft with that pack's menu and
 * clears the prices, one empty text per product; choosing the selected pack keeps them.
 */
@Composable
private fun PackRow(
    row: List<StarterMenus.Pack>,
    busy: Boolean,
    packId: MutableState<String>,
    draftJson: MutableState<String>,
    priceTexts: MutableState<List<String>>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        row.forEach { pack ->
            val selected = packId.value == pack.id
            OutlinedCard(
                onClick = {
                    if (!selected) {
                        val menu = StarterMenus.menu(pack.id)
                        packId.value = pack.id
                        draftJson.value = menu.toJson()
                        priceTexts.value = List(menu.products.size) { "" }
                    }
                },
                Modifier.weight(1f).semantics { this.selected = selected },
                enabled = !busy,
                border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${pack.emoji} ${pack.title}".trim(), style = MaterialTheme.typography.titleMedium)
                    Text(pack.names.joinToString(), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun PriceFieldLabel(product: Product, currency: String) {
    Text("${product.name} ($currency)")
}

/** One product on the options step: its groups and a button that opens ModifierEditor for it. */
@Composable
private fun ProductCardBody(product: Product, busy: Boolean, editingOptions: MutableState<String>, currency: String) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(product.name, style = MaterialTheme.typography.titleMedium)
        product.modifierGroups.forEach { group ->
            Text("${group.name}: " + group.options.joinToString { "${it.name} +${it.priceDelta.format(currency)}" })
        }
        OutlinedButton({ editingOptions.value = product.id }, enabled = !busy) {
            Text(if (product.modifierGroups.isEmpty()) "Add options" else "Edit options")
        }
    }
}
