/*
 * Exposes the catalog menu to a costing screen and saves an edited product only after checking the
 * owner's plan and comparing the stored product with the copy the editor started from, reporting
 * the outcome or the error text through message.
 */
package com.talveto.pos.presentation.costing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.owner.OwnerSync
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CostingViewModel @Inject constructor(
    private val catalog: CatalogRepository,
    private val ownerSync: OwnerSync
) : ViewModel() {
    val menu: StateFlow<MenuData> = catalog.menu
    val message = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)

    // Saves the recipe only if the plan allows costing and the product was not changed meanwhile.
    fun save(original: Product, updated: Product, onSaved: () -> Unit) {
        // busy is set before the coroutine starts, so a second tap during a save returns here.
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            try {
                if (!ownerSync.state.value.plan.allows("costing")) error("Stally Pro is needed to change costs. Existing recipes remain saved.")
                // Uses equals, so any change stored since the editor opened aborts the save.
                if (catalog.product(original.id) != original) error("This product changed. Reopen it before saving costs.")
                catalog.upsertProduct(updated)
                message.value = "Recipe saved. Previous sale costs are unchanged."
                // Runs only after the upsert succeeds.
                onSaved()
            } catch (e: Exception) { message.value = e.message } finally { busy.value = false }
        }
    }
}
