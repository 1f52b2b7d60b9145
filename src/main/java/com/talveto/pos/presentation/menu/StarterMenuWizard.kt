package com.talveto.pos.presentation.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.validationError

/**
 * Owns the wizard's state for StarterMenuWizardContent: step, chosen group and pack, the draft
 * menu as JSON (so rememberSaveable can store it across recreation), one price text per product
 * and the id of the product whose options are open ("" when none). title is the caller's
 * message, shown on the review step.
 */
@Composable
fun StarterMenuWizard(
    isSaving: Boolean,
    title: String?,
    currency: String,
    onDismiss: () -> Unit,
    onSave: (MenuData) -> Unit,
) {
    val step = rememberSaveable { mutableIntStateOf(0) }
    val groupId = rememberSaveable { mutableStateOf("") }
    val packId = rememberSaveable { mutableStateOf("") }
    val draftJson = rememberSaveable { mutableStateOf(MenuData().toJson()) }
    val priceTexts = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val editingOptions = rememberSaveable { mutableStateOf("") }
    // Decoding reruns only when the JSON text changes, not on every recomposition.
    val menu = remember(draftJson.value) { appJson.decodeFromString(MenuData.serializer(), draftJson.value) }
    // Prices need one parseable text per product; any step past 2 requires every product to pass
    // validation.
    val canContinue = when (step.intValue) {
        0 -> groupId.value.isNotBlank()
        1 -> packId.value.isNotBlank()
        2 -> menu.products.isNotEmpty() &&
            priceTexts.value.size == menu.products.size &&
            priceTexts.value.all { Money.parse(it) != null }
        else -> menu.products.all { it.validationError() == null }
    }

    MenuDialog(
        onDismiss = { if (!isSaving) onDismiss() },
    ) {
        StarterMenuWizardContent(
            step, isSaving, onDismiss, menu, title, groupId, packId, draftJson, priceTexts, currency, editingOptions, canContinue, onSave,
        )
    }

    // Only the product id is kept, so the editor always shows that product's current groups, and
    // it stays hidden if no product has that id.
    val editingProduct = menu.products.firstOrNull { it.id == editingOptions.value }
    if (editingProduct != null) {
        ModifierEditor(
            editingProduct.modifierGroups,
            currency,
            onDismiss = { editingOptions.value = "" },
            onSave = { groups ->
                val products = menu.products.map { product ->
                    if (product.id == editingProduct.id) product.copy(modifierGroups = groups) else product
                }
                draftJson.value = menu.copy(products = products).toJson()
                editingOptions.value = ""
            },
        )
    }
}
