/*
 * Reads the chosen photo off the main thread, stores it through the view model, and passes a copy
 * of the product with the stored image to the caller's update callback, keeping a loading flag set
 * throughout.
 */
package com.talveto.pos.presentation.menu

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talveto.pos.domain.model.Product
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProductPhoto(
    product: Product,
    viewModel: MenuManagerViewModel,
    loadingImage: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    json: MutableState<String>,
    photoError: MutableState<String?>,
    update: (MutableState<String>, Product) -> Unit,
) {
    loadingImage.value = true
    try {
        // A null stream fails here with this message, which the generic catch puts into
        // photoError.
        val bytes = requireNotNull(
            withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
        ) { "Could not read this photo." }
        val stored = viewModel.saveImage(bytes)
        val updated = product.copy(image = stored)
        update(json, updated)
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine isn't shown as a photo error.
        throw e
    } catch (e: Exception) {
        photoError.value = e.message ?: "Could not save photo."
    } finally {
        // Runs on success, failure and cancellation alike.
        loadingImage.value = false
    }
}
