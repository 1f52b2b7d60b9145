/*
 * Serializable menu of categories and products; absent fields decode as empty lists and a null
 * eventId.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class MenuData(
    val categories: List<Category> = emptyList(),
    val products: List<Product> = emptyList(),
    val eventId: String? = null 
)
