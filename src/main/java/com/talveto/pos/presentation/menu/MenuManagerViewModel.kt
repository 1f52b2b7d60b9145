/*
 * Backs a menu-editing screen by copying the catalog's categories and products and the settings'
 * currency symbol into one UI state, and by turning editor actions into catalog writes. Every
 * write goes through edit, which sets isSaving, runs the write in the view model scope, posts a
 * result message and then clears the flag. A write requested while another is still saving is
 * dropped. Callbacks such as onSaved run only after the write finishes without an exception.
 */
package com.talveto.pos.presentation.menu

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.MenuData
import com.talveto.pos.domain.model.ModifierGroup
import com.talveto.pos.domain.model.Money
import com.talveto.pos.domain.model.Product
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.SettingsRepository
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Manages menu items and categories. */
@HiltViewModel
class MenuManagerViewModel @Inject constructor(
    private val catalog: CatalogRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * update applies each change to the latest state, so the collectors and the writes each change
     * only their own fields.
     */
    private val _ui = MutableStateFlow(MenuManagerUiState())
    val ui: StateFlow<MenuManagerUiState> = _ui.asStateFlow()

    init {
        // Each collect runs in its own coroutine because a collect keeps running until its flow
        // completes, which would hold up the next collect.
        viewModelScope.launch {
            catalog.menu.collect { m -> _ui.update { it.copy(categories = m.categories, products = m.products) } }
        }
        viewModelScope.launch {
            settingsRepository.settings.collect { s ->
                _ui.update { it.copy(currencySymbol = s.currencySymbol) }
            }
        }
    }

    /** Upserts an item. id==null creates a new id. */
    fun saveProduct(
        id: String?,
        name: String,
        priceCents: Long,
        categoryId: String,
        description: String,
        emoji: String,
        image: String?,
        modifierGroups: List<ModifierGroup>,
        available: Boolean,
        station: String,
        targetMinutes: Int,
        onSaved: () -> Unit,
    ) {
        edit(onSaved) {
            val pid = id ?: catalog.newProductId()
            // A blank categoryId falls back to the first loaded category, or to an empty id when
            // no categories are loaded yet.
            val cat = if (categoryId.isBlank()) _ui.value.categories.firstOrNull()?.id.orEmpty() else categoryId
            // A negative price is stored as zero, so -250 cents saves as 0; a blank name or emoji
            // gets a default.
            catalog.upsertProduct(
                Product(
                    id = pid,
                    name = name.ifBlank { "New item" },
                    categoryId = cat,
                    price = Money.ofCents(priceCents.coerceAtLeast(0)),
                    emoji = emoji.ifBlank { "🍦" },
                    available = available,
                    description = description.trim(),
                    image = image,
                    modifierGroups = modifierGroups,
                    // Keep the existing item's recipe.
                    recipe = id?.let { catalog.product(it)?.recipe },
                    station = station.trim(),
                    targetMinutes = targetMinutes,
                ),
            )
            // A null id means a new item, so the message reads "Item added"; otherwise it reads
            // "Item updated".
            _ui.update { it.copy(message = if (id == null) "Item added" else "Item updated") }
        }
    }

    /**
     * Saves the editor's product: a new id when adding, else the product's own. Nothing happens
     * while the editor is busy; onSaved closes the editor once the save is done.
     */
    fun commit(adding: Boolean, product: Product, busy: Boolean, onSaved: () -> Unit) {
        // Returns before any save starts, so onSaved is not called either.
        if (busy) return
        with(product) {
            // When adding, the id is passed as null so saveProduct asks the catalog for a new id
            // instead of overwriting this product.
            saveProduct(if (adding) null else id, name, price.value, categoryId, description, emoji, image, modifierGroups, available, station, targetMinutes, onSaved)
        }
    }

    /**
     * Same write as deleteProduct, but it takes a callback, for example to close the screen after
     * the delete succeeds.
     */
    fun delete(id: String, onDeleted: () -> Unit) {
        edit(onDeleted) { catalog.deleteProduct(id); _ui.update { it.copy(message = "Item deleted") } }
    }

    fun addStarterMenu(menu: MenuData, onSaved: () -> Unit) {
        edit(onSaved) {
            catalog.addStarterMenu(menu)
            _ui.update { it.copy(message = "Starter items added. Your existing menu is unchanged.") }
        }
    }

    fun deleteProduct(id: String) {
        edit { catalog.deleteProduct(id); _ui.update { it.copy(message = "Item deleted") } }
    }

    fun addCategory(name: String, emoji: String) {
        edit {
            catalog.addCategory(Category(catalog.newCategoryId(), name.ifBlank { "New category" }, emoji.ifBlank { "🍦" }))
            _ui.update { it.copy(message = "Category added") }
        }
    }

    fun deleteCategory(id: String, onSaved: () -> Unit = {}) {
        edit(onSaved) { catalog.deleteCategory(id); _ui.update { it.copy(message = "Category deleted") } }
    }

    /** Persists a picked image through the catalog. */
    suspend fun saveImage(bytes: ByteArray): String = catalog.saveImage(bytes)

    fun dismissMessage() { _ui.update { it.copy(message = null) } }

    /**
     * The when must be exhaustive over the sealed interface, so adding an intent requires a branch
     * here.
     */
    fun dispatch(intent: MenuManagerIntent) = when (intent) {
        MenuManagerIntent.ConsumeMessage -> dismissMessage()
    }

    private fun edit(onSaved: () -> Unit = {}, block: suspend () -> Unit) {
        // Stops a second write while one is running; the caller's callback is never run in that
        // case.
        if (_ui.value.isSaving) return
        // Clears the previous message so an old result is not shown during the new save.
        _ui.update { it.copy(isSaving = true, message = null) }
        viewModelScope.launch {
            try {
                block()
                onSaved()
            } catch (error: CancellationException) {
                // Rethrows cancellation so a cancelled scope is not reported as a failed save.
                throw error
            } catch (error: Exception) {
                _ui.update { it.copy(message = "Menu was not saved: ${error.message}") }
            } finally {
                // Resets the flag even after a failure or cancellation; otherwise every later edit
                // would be ignored.
                _ui.update { it.copy(isSaving = false) }
            }
        }
    }
}

/** Screen events handled by [MenuManagerViewModel.dispatch]. */
sealed interface MenuManagerIntent {
    data object ConsumeMessage : MenuManagerIntent
}
