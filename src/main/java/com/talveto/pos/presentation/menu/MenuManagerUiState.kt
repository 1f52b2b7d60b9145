/*
 * Immutable snapshot for the menu manager: categories, products, currency symbol, an optional
 * message and a saving flag.
 */
package com.talveto.pos.presentation.menu

import com.talveto.pos.domain.model.Category
import com.talveto.pos.domain.model.Product

data class MenuManagerUiState(
    val categories: List<Category> = emptyList(),
    val products: List<Product> = emptyList(),
    val currencySymbol: String = "R",
    val message: String? = null,
    val isSaving: Boolean = false,
)
