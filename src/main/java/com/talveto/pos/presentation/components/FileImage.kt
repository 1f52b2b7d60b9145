/*
 * Loads an image file from a path into a Compose bitmap, caching the decoded result per path. It
 * returns null for a null or blank path, and also when decoding fails or throws.
 */
package com.talveto.pos.presentation.components

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

@Composable
internal fun rememberFileImage(path: String?): ImageBitmap? {
    if (path.isNullOrBlank()) return null
    return remember(path) {
        runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
    }
}
