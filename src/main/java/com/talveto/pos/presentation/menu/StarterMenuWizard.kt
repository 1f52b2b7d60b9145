package com.talveto.pos.presentation.menu

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.validationError

@Composable
fun StarterMenuWizard(
    isSaving: Boolean,
    title: String?,
    currency: String,
    onDismiss: () -> Unit,
    onSave: (MenuData) -> Unit,
) {
    var step by rememberSaveable { mutableIntStateOf(0) }
    var categoryName by rememberSaveable { mutableStateOf("") }
    var productName by rememberSaveable { mutableStateOf("") }
    // The menu is kept as a JSON string so rememberSaveable can store it across recreation, and
    // every edit goes through update() to re-encode it.
    var menuJson by rememberSaveable {
        mutableStateOf(appJson.encodeToString(MenuData.serializer(), MenuData()))
    }
    var priceDrafts by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var modifierProductId by rememberSaveable { mutableStateOf<String?>(null) }
    // Decoding reruns only when the JSON text changes, not on every recomposition.
    val data = remember(menuJson) { appJson.decodeFromString(MenuData.serializer(), menuJson) }
    // Needs one parseable draft per product; if the draft list and the product list differ in
    // length, the price step cannot be saved.
    val pricesValid = data.products.isNotEmpty() &&
        priceDrafts.size == data.products.size &&
        priceDrafts.all { Money.parse(it) != null }
    // Any step past 2 requires every product to pass validation.
    val canSave = when (step) {
        0 -> categoryName.isNotBlank()
        1 -> productName.isNotBlank()
        2 -> pricesValid
        else -> data.products.all { it.validationError() == null }
    }

    fun update(nextData: MenuData) {
        menuJson = appJson.encodeToString(MenuData.serializer(), nextData)
    }

    MenuDialog(
        onDismiss = { if (!isSaving) onDismiss() },
    ) {
        val scroll = rememberScrollState()
        // Each step starts scrolled to the top
        LaunchedEffect(step) { scroll.scrollTo(0) }
        StarterMenuWizardContent(
            scroll = scroll,
            step = step,
            isSaving = isSaving,
            onDismiss = onDismiss,
            data = data,
            title = title,
            categoryName = categoryName,
            productName = productName,
            priceDrafts = priceDrafts,
            currency = currency,
            canSave = canSave,
            onSave = onSave,
            onStepChange = { step = it },
            onCategoryNameChange = { categoryName = it },
            onProductNameChange = { productName = it },
            onDataChange = { update(it) },
            onPriceDraftsChange = { priceDrafts = it },
            onModifierProductChange = { modifierProductId = it },
        )
    }

    // Only the product id is kept, so the editor always shows that product's current groups, and
    // it stays hidden if no product has that id.
    val editingProduct = data.products.firstOrNull { it.id == modifierProductId }
    if (editingProduct != null) {
        ModifierEditor(
            modifierGroups = editingProduct.modifierGroups,
            currency = currency,
            onClose = { modifierProductId = null },
            onGroupsChange = { groups ->
                val products = data.products.map { product ->
                    if (product.id == editingProduct.id) product.copy(modifierGroups = groups) else product
                }
                update(data.copy(products = products))
                modifierProductId = null
            },
        )
    }
}
