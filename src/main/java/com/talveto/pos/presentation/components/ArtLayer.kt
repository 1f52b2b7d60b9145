/*
 * Holds one shape: a path string and an optional fill colour as an Int, null when absent.
 */
package com.talveto.pos.presentation.components

internal data class ArtLayer(
    val path: String,
    val fill: Int?,
)
