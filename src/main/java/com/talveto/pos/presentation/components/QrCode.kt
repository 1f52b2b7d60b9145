/*
 * Turns a text string into a square black-and-white QR bitmap with ZXing and shows it as a Compose
 * image. generateQrBitmap encodes the string into a bit matrix, copies that matrix into an ARGB
 * pixel array and builds the bitmap from it. QrImage caches the result for each content string and
 * draws nothing if encoding failed.
 */
package com.talveto.pos.presentation.components

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

/**
 * Any failure in encoding or bitmap creation is caught and becomes null, for example content too
 * long for a QR code.
 */
internal fun generateQrBitmap(content: String, size: Int = 640): Bitmap? = runCatching {
    val matrix = MultiFormatWriter().encode(
        content,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        val row = y * size
        // The matrix is read as column then row, while the pixel array is row-major, so pixel (x,
        // y) lands at y * size + x; with size 640, (3, 2) goes to index 1283.
        for (x in 0 until size) pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
    }
    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { it.setPixels(pixels, 0, size, 0, 0, size, size) }
}.getOrNull()

@Composable
internal fun QrImage(
    content: String,
    modifier: Modifier = Modifier,
    contentDescription: String = "Pairing QR code",
) {
    // Regenerated only when content changes, since encoding and filling 409,600 pixels at the
    // default size is costly.
    val bitmap = remember(content) { generateQrBitmap(content) }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
        )
    }
}
