/*
 * Serializable menu category with an id, display name and emoji.
 */
package com.talveto.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(val id: String, val name: String, val emoji: String)
